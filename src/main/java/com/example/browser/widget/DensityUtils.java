/*
 * Converts between dp and pixels using the system display density, rounding to nearest with halves
 * away from zero, and switches a view to software rendering on API 11 and later.
 */
package com.example.browser.widget;

import android.content.res.Resources;
import android.graphics.Paint;
import android.os.Build;
import android.view.View;

/**
 * @ClassName: DensityUtils
 * @Description: 像素尺寸转换计算辅助工具类
 */
public class DensityUtils {

    public static final float density = Resources.getSystem().getDisplayMetrics().density;
    public static final float scaledDensity = Resources.getSystem().getDisplayMetrics().scaledDensity;

    public static int dpToPx(float dp) {
        if (dp < 0) {
            // Negative input mirrors the positive case, so rounding is symmetric: -1.5 dp at
            // density 2 gives -3.
            return -(int) (-dp * density + 0.5f);
        }
        return (int) (dp * density + 0.5f);
    }

    public static int pxToDp(int px) {
        if (px < 0) {
            return -(int) ((-px - 0.5f) / density);
        }
        // Subtracts half a pixel before truncating: 3 px at density 2 gives 1.25, which becomes 1.
        return (int) ((px - 0.5f) / density);
    }

    public static void setSoftwareLayer(View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            LayerTypeHelper.setLayerType(view, View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    private static class LayerTypeHelper {

        public static void setLayerType(View view, int layerType, Paint paint) {
            view.setLayerType(layerType, paint);
        }
    }
}
