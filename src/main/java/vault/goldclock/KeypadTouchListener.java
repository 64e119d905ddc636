/*
 * Dims a key while it is pressed: ACTION_DOWN sets alpha to 0.7 for the bubble layout and 0.5 for
 * all others. ACTION_UP or ACTION_CANCEL restores full opacity. Returning false leaves the touch
 * unconsumed.
 */
package vault.goldclock;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

/**
 * Pressed feedback for the keys of the lock themes other than the bubble one: the key dims while
 * the finger is down. Returns false, so the keys' click listeners still run.
 */
public class KeypadTouchListener implements View.OnTouchListener {
    Context context;
    int layoutId;

    public KeypadTouchListener(Context context, int layoutId) {
        this.context = context;
        this.layoutId = layoutId;
    }

    @Override
    public boolean onTouch(View touchedView, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            touchedView.setAlpha(layoutId == R.layout.lock_themebubble ? 0.7f : 0.5f);
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            touchedView.setAlpha(1f);
        }
        return false;
    }
}
