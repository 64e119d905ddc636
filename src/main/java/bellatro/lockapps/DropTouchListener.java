/*
 * Gives a touched view a press effect built from two animations. On ACTION_DOWN the touched view
 * shrinks while a separate companion view is hidden. When the shrink ends, the touched view
 * switches to a pressed drawable. After 200 ms it plays a grow animation, switches back to the
 * unpressed drawable and shows the companion view again. The drawable pair depends on the view's
 * tag: "small" selects the small drops, and any other tag selects the big ones.
 */
package bellatro.lockapps;

import android.content.Context;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import vault.goldclock.R;

public class DropTouchListener implements View.OnTouchListener {
    /**
     * Set when the shrink animation ends and read by the delayed runnable, so both steps use the
     * same drawable pair.
     */
    int pressedBackground;
    int unpressedBackground;
    int smallPressedDrawable = R.drawable.small_drop_pressed;
    int smallUnpressedDrawable = R.drawable.small_drop_unpressed;
    int bigPressedDrawable = R.drawable.big_drop_pressed;
    int bigUnpressedDrawable = R.drawable.big_drop_unpressed;
    /**
     * The companion view, hidden during the press effect; it is separate from the view that
     * receives the touch.
     */
    View view;
    Context context;

    public DropTouchListener(Context context, View view){
        this.context = context;
        this.view = view;
    }
    @Override
    public boolean onTouch(final View touchedView, MotionEvent event) {
        //The Code placed in here will run for all events, not just ACTION_DOWN.. You need to check for this:
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            Animation shrinkAnim = AnimationUtils.loadAnimation(context, R.anim.drop_shrink);
            //Add a listener so we can change the background after the animation ends
            shrinkAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    view.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    //At the end, change the background to the pressed drawable.
                    if(touchedView.getTag().toString().equals("small")){
                        pressedBackground = smallPressedDrawable;
                        unpressedBackground = smallUnpressedDrawable;
                    } else {
                        pressedBackground = bigPressedDrawable;
                        unpressedBackground = bigUnpressedDrawable;
                    }

                    touchedView.setBackgroundResource(pressedBackground);
                    // The Handler binds to the current thread's looper, and animation callbacks
                    // run on the UI thread, so the runnable runs there too.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Animation incrAnim = AnimationUtils.loadAnimation(context, R.anim.incrementing_drop);
                            touchedView.startAnimation(incrAnim);
                            touchedView.setBackgroundResource(unpressedBackground);
                            view.setVisibility(View.VISIBLE);
                        }
                    }, 200);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    //This method runs when the animation loops back to the beginning.
                }
            });
            touchedView.startAnimation(shrinkAnim);

        }
        // Returning false leaves the event unconsumed, so the view's own touch and click handling
        // still runs.
        return false;
    }
}
