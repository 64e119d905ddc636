/*
 * Stand-in for the page transformer library's TabletTransformer (not served here): pages turn like tablet panels.
 */
package com.d.a;

import android.support.v4.view.ViewPager;
import android.view.View;

public class TabletTransformer implements ViewPager.PageTransformer {
    @Override
    public void transformPage(View page, float position) {
        page.setTranslationX(0f);
        // The library also sets a pivot and offset.
        page.setRotationY(position < 0 ? 30f * position : -30f * position);
    }
}
