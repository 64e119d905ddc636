/*
 * Stand-in for the page transformer library's FlipVerticalTransformer (not served here): pages flip around the horizontal axis.
 */
package com.d.a;

import android.support.v4.view.ViewPager;
import android.view.View;

public class FlipVerticalTransformer implements ViewPager.PageTransformer {
    @Override
    public void transformPage(View page, float position) {
        page.setTranslationX(-position * page.getWidth());
        page.setRotationX(180f * position);
        page.setAlpha(Math.abs(position) < 0.5f ? 1f : 0f);
    }
}
