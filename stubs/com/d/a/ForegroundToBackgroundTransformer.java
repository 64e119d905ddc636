/*
 * Stand-in for the page transformer library's ForegroundToBackgroundTransformer (not served here): the outgoing page shrinks into the background.
 */
package com.d.a;

import android.support.v4.view.ViewPager;
import android.view.View;

public class ForegroundToBackgroundTransformer implements ViewPager.PageTransformer {
    @Override
    public void transformPage(View page, float position) {
        float scale = Math.min(position > 0 ? 1f : Math.abs(1f + position), 1f);
        page.setScaleX(scale);
        page.setScaleY(scale);
        page.setTranslationX(position > 0 ? page.getWidth() * position : -page.getWidth() * position * 0.25f);
    }
}
