/*
 * Turns raw touch events on a view into taps and one-axis swipes for subclasses. A press records
 * its start point. Once a move strays more than 100 pixels on one axis, the gesture locks to that
 * axis, onSwipe fires once, and each move reports onSwipeProgress. Releasing ends with onTap if no
 * axis was locked, or with onSwipeEnd otherwise.
 */
package com.ZenlaVex;

import android.view.MotionEvent;
import android.view.View;

public abstract class TouchSwipeListener implements View.OnTouchListener {

    /**
     * Point where the swipe axis was chosen; progress on later moves is measured from here, not
     * from the press.
     */
    private float anchorX;
    private float anchorY;

    // 0 = no swipe yet, 1 = horizontal swipe, 2 = vertical swipe
    private int state;

    public static enum SwipeDirection {LEFT, RIGHT, UP, DOWN}

    protected float downX;
    protected float downY;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                state = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                // Before an axis is chosen, distances run from the press point; afterwards they
                // run from the anchor.
                float xDiff = state == 0 ? event.getX() - downX : event.getX() - anchorX;
                float yDiff = state == 0 ? event.getY() - downY : event.getY() - anchorY;

                // Horizontal is tested first, so a move past 100 on both axes at once becomes a
                // horizontal swipe.
                if (state == 0 && Math.abs(xDiff) > 100) {
                    state = 1;
                    anchorX = event.getX();
                    anchorY = event.getY();
                    if (xDiff > 0)
                        onSwipe(SwipeDirection.RIGHT);
                    else
                        onSwipe(SwipeDirection.LEFT);

                } else if (state == 0 && Math.abs(yDiff) > 100) {
                    state = 2;
                    anchorX = event.getX();
                    anchorY = event.getY();

                    if (yDiff > 0)
                        onSwipe(SwipeDirection.DOWN);
                    else
                        onSwipe(SwipeDirection.UP);
                }

                // Progress is always passed as a positive distance, with the direction telling
                // which way it goes.
                if (state == 1) {
                    if (xDiff > 0)
                        onSwipeProgress(SwipeDirection.RIGHT, xDiff);
                    else
                        onSwipeProgress(SwipeDirection.LEFT, -xDiff);

                } else if (state == 2) {
                    if (yDiff > 0)
                        onSwipeProgress(SwipeDirection.DOWN, yDiff);
                    else
                        onSwipeProgress(SwipeDirection.UP, -yDiff);
                }
                break;
            case MotionEvent.ACTION_UP:
                float dX = event.getX() - downX;
                float dY = event.getY() - downY;

                if (state == 0) {
                    onTap();

                } else {
                    onSwipeEnd();
                    state = 0;
                }

                break;
        }
        // Consuming every event, ACTION_DOWN included, keeps the later MOVE and UP events coming
        // to this listener.
        return true;
    }

    public abstract void onTap();

    public abstract void onSwipe(SwipeDirection direction);

    public abstract void onSwipeProgress(SwipeDirection direction, float progress);

    public abstract void onSwipeEnd();

}
