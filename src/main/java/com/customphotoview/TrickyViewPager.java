/*
 * ViewPager whose paging can be switched off with setLocked. While locked it neither intercepts
 * nor handles touches, which leaves them to the pages.
 */
package com.customphotoview;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager that can be locked against paging, and that ignores the IllegalArgumentException a
 * zoomed PhotoView's multi-touch can raise while the pager intercepts.
 */
public class TrickyViewPager extends ViewPager {
    private boolean locked;

    public TrickyViewPager(Context context) {
        super(context);
    }

    public TrickyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (locked)
            return false;
        try {
            // An IllegalArgumentException from the superclass is swallowed and treated as not
            // intercepting, so the event still goes to the child.
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return !locked && super.onTouchEvent(ev);
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }
}
