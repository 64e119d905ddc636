/*
 * Shows and drives a standard SeekBar turned upright. Measuring and sizing swap width and height,
 * drawing rotates the canvas a quarter turn, and touches map the vertical position to progress,
 * with the top at maximum. Padding is cleared in drawing, measuring and sizing so the swapped
 * sizes are not shifted by it.
 */
package com.ZenlaVex;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

public class VerticalSeekBar extends SeekBar {

    public VerticalSeekBar(Context context) {
        super(context);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPadding(0, 0, 0, 0);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setPadding(0, 0, 0, 0);
    }

    @Override
    protected void onDraw(Canvas c) {
        setPadding(0, 0, 0, 0);
        // Rotating by -90 degrees and shifting by the view height brings the horizontal bar's
        // drawing into the upright bounds.
        c.rotate(-90);
        c.translate(-getHeight(), 0);

        super.onDraw(c);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The specs are passed swapped so the parent class measures a horizontal bar whose length
        // is this view's height.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
        setPadding(0, 0, 0, 0);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(h, w, oldh, oldw);
        setPadding(0, 0, 0, 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }


        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_MOVE:

                // Touch height maps to progress inverted: with max 100 and height 400, a touch at
                // y = 100 gives m = 25 and progress 75.
                int m = (int) (this.getMax() * event.getY() / this.getHeight());
                this.setProgress(this.getMax() - m);
                this.onSizeChanged(this.getWidth(), this.getHeight(), 0, 0);

                break;

            default:
                break;
        }

        return true;
    }

}
