/*
 * Stand-in for the page transformer library's DepthPageTransformer (not served here): the outgoing page shrinks and fades behind the incoming one.
 */
package com.d.a;

import android.support.v4.view.ViewPager;
import android.view.View;

public class DepthPageTransformer implements ViewPager.PageTransformer {
    @Override
    public void transformPage(View page, float position) {
        if (position <= 0f) {
            page.setTranslationX(0f);
            page.setScaleX(1f);
            page.setScaleY(1f);
            page.setAlpha(1f);
        } else if (position <= 1f) {
            float scale = 0.75f + 0.25f * (1f - Math.abs(position));
            page.setAlpha(1f - position);
            page.setTranslationX(page.getWidth() * -position);
            page.setScaleX(scale);
            page.setScaleY(scale);
        }
    }
}
