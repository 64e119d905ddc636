/*
 * Stand-in for the page transformer library's ZoomOutSlideTransformer (not served here): the outgoing page shrinks and fades while sliding.
 */
package com.d.a;

import android.support.v4.view.ViewPager;
import android.view.View;

public class ZoomOutSlideTransformer implements ViewPager.PageTransformer {
    @Override
    public void transformPage(View page, float position) {
        if (position >= -1 && position <= 1) {
            // Unlike the library, the shrunk page is not shifted sideways.
            float scale = Math.max(0.85f, 1 - Math.abs(position));
            page.setScaleX(scale);
            page.setScaleY(scale);
            page.setAlpha(0.5f + (scale - 0.85f) / 0.15f * 0.5f);
        }
    }
}
