package vault.goldclock;

import android.app.Activity;
import android.content.Context;

/**
 * The app's Glide entry point, as Glide's annotation processor names it: GlideApp.with(...) returns
 * the app's own request manager.
 */
public final class GlideApp {

    /**
     * Each overload casts the result to TaskChecker; any other type throws ClassCastException.
     */
    public static TaskChecker with(Activity activity) {
        return (TaskChecker) com.bumptech.glide.Glide.with(activity);
    }

    public static TaskChecker with(Context context) {
        return (TaskChecker) com.bumptech.glide.Glide.with(context);
    }

    public static TaskChecker with(android.support.v4.app.FragmentActivity fragmentActivity){
        return (TaskChecker) com.bumptech.glide.Glide.with(fragmentActivity);
    }
}
