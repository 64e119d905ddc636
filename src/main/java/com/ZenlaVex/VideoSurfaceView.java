package com.ZenlaVex;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.SurfaceView;

/**
 * Surface that sizes itself to the video aspect ratio, using the size cached in MediaPlayerHolder.
 */
class VideoSurfaceView extends SurfaceView {

    public VideoSurfaceView(Context context) {
        super(context);
        getHolder().setFormat(PixelFormat.TRANSPARENT);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Both are 0 until the player reports a size, or after reset. In that case the default
        // sizes are used unchanged.
        int width = MediaPlayerHolder.getInstance().videoWidth;
        int height = MediaPlayerHolder.getInstance().videoHeight;

        // So that we don't get a 0 size screen
        int itemWidth = getDefaultSize(width, widthMeasureSpec);
        int itemHeight = getDefaultSize(height, heightMeasureSpec);

        if (width > 0 && height > 0) {

            int widthMode = MeasureSpec.getMode(widthMeasureSpec);
            int widthSize = MeasureSpec.getSize(widthMeasureSpec);
            int heightMode = MeasureSpec.getMode(heightMeasureSpec);
            int heightSize = MeasureSpec.getSize(heightMeasureSpec);

            if (widthMode == MeasureSpec.EXACTLY && heightMode == MeasureSpec.EXACTLY) {
                // Adjust size by maintain the aspect ratio
                itemWidth = widthSize;
                itemHeight = heightSize;

                // Compares the ratios by cross-multiplying instead of dividing floats. Example: a
                // 1920x1080 video in 1000x1000 gives 1920*1000 > 1000*1080, so the height becomes
                // 1000*1080/1920 = 562.
                if (width * itemHeight < itemWidth * height) {
                    itemWidth = itemHeight * width / height;
                } else if (width * itemHeight > itemWidth * height) {
                    itemHeight = itemWidth * height / width;
                }

            } else if (widthMode == MeasureSpec.EXACTLY) {
                // Try adjust height by maintain the aspect ratio
                itemWidth = widthSize;
                // Integer division truncates, so the result can be a pixel short of the exact
                // ratio.
                itemHeight = itemWidth * height / width;
                // This adjustment exceed the max height, thereby clamp the height to it
                if (heightMode == MeasureSpec.AT_MOST && itemHeight > heightSize) {
                    itemHeight = heightSize;
                }

            } else if (heightMode == MeasureSpec.EXACTLY) {
                // Try adjust width by maintain the aspect ratio
                itemHeight = heightSize;
                itemWidth = itemHeight * width / height;
                // This adjustment exceed the max width, thereby clamp the width to it
                if (widthMode == MeasureSpec.AT_MOST && itemWidth > widthSize) {
                    itemWidth = widthSize;
                }

            } else {
                // Set the size in real size
                itemWidth = width;
                // With no exact side, start from the video's own pixel size, then shrink to fit
                // each AT_MOST bound.
                itemHeight = height;
                if (heightMode == MeasureSpec.AT_MOST && itemHeight > heightSize) {
                    itemHeight = heightSize;
                    itemWidth = itemHeight * width / height;
                }
                // This adjustment exceed the max width, thereby force object size at window size in size and maintaining the aspect ratio
                if (widthMode == MeasureSpec.AT_MOST && itemWidth > widthSize) {
                    itemWidth = widthSize;
                    itemHeight = itemWidth * height / width;
                }
            }
        }

        setMeasuredDimension(itemWidth, itemHeight);
    }
}
