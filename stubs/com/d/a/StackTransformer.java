/*
 * Stand-in for the page transformer library's StackTransformer (not served here): the incoming page slides over a still one.
 */
package com.d.a;

import android.support.v4.view.ViewPager;
import android.view.View;

public class StackTransformer implements ViewPager.PageTransformer {
    @Override
    public void transformPage(View page, float position) {
        page.setTranslationX(position < 0 ? 0f : -page.getWidth() * position);
    }
}
