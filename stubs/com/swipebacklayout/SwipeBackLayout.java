/*
 * Stand-in for the SwipeBackLayout library's SwipeBackLayout (not served here): tracks a swipe
 * that starts at the enabled left edge of the window and finishes the activity when it is long enough.
 */
package com.swipebacklayout;

import android.app.Activity;
import android.view.MotionEvent;

public class SwipeBackLayout {
    public static final int EDGE_LEFT = 1;

    private final Activity activity;
    private int edgeFlags;
    private float startX = -1;

    SwipeBackLayout(Activity activity) {
        this.activity = activity;
    }

    public void setEdgeTrackingEnabled(int edgeFlags) {
        this.edgeFlags = edgeFlags;
    }

    /** Returns true when the event ends a swipe back, which finishes the activity. */
    boolean onTouch(MotionEvent ev) {
        int width = activity.getWindow().getDecorView().getWidth();
        float edge = 20 * activity.getResources().getDisplayMetrics().density;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startX = (edgeFlags & EDGE_LEFT) != 0 && ev.getX() < edge ? ev.getX() : -1;
                return false;
            case MotionEvent.ACTION_UP:
                // Unlike the library, the content never follows the finger; only the lift decides,
                // past a third of the width.
                boolean swiped = startX >= 0 && ev.getX() - startX > width / 3f;
                startX = -1;
                if (swiped) {
                    activity.finish();
                }
                return swiped;
            default:
                return false;
        }
    }
}
