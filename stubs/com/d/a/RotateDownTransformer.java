/*
 * Stand-in for the page transformer library's RotateDownTransformer (not served here): pages swing down around their bottom edge.
 */
package com.d.a;

import android.support.v4.view.ViewPager;
import android.view.View;

public class RotateDownTransformer implements ViewPager.PageTransformer {
    @Override
    public void transformPage(View page, float position) {
        page.setPivotX(page.getWidth() * 0.5f);
        page.setPivotY(page.getHeight());
        page.setRotation(-15f * position * -1.25f);
    }
}
