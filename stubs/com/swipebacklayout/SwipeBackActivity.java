/*
 * Stand-in for the SwipeBackLayout library's SwipeBackActivity (not served here): an
 * AppCompatActivity that finishes when the user swipes from an enabled edge across a third of
 * the screen.
 */
package com.swipebacklayout;

import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;

public class SwipeBackActivity extends AppCompatActivity {
    private SwipeBackLayout swipeBackLayout;

    public SwipeBackLayout getSwipeBackLayout() {
        if (swipeBackLayout == null) {
            swipeBackLayout = new SwipeBackLayout(this);
        }
        return swipeBackLayout;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Swipes count only after getSwipeBackLayout(); the library builds its layout in onCreate.
        if (swipeBackLayout != null && swipeBackLayout.onTouch(ev)) {
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }
}
