/*
 * Density conversion helper. For example, 3 dp at density 1.5 is 4.5 + 0.5 = 5.0, which gives 5
 * px.
 */
package com.custompicturesgallery;

import android.content.Context;

public class ScreenUtils {

    /**
     * Converts dp to whole pixels, rounding to the nearest.
     */
    public static int dpToPx(Context context, int dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
