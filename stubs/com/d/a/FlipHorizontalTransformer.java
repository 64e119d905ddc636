/*
 * Stand-in for the page transformer library's FlipHorizontalTransformer (not served here): pages flip around the vertical axis.
 */
package com.d.a;

import android.support.v4.view.ViewPager;
import android.view.View;

public class FlipHorizontalTransformer implements ViewPager.PageTransformer {
    @Override
    public void transformPage(View page, float position) {
        page.setTranslationX(-position * page.getWidth());
        page.setRotationY(180f * position);
        page.setAlpha(Math.abs(position) < 0.5f ? 1f : 0f);
    }
}
