/*
 * Wraps Glide.with and casts the returned RequestManager to GlideRequests. That cast only works
 * when Glide's request manager factory builds GlideRequests.
 */
package vault.goldclock;

import android.app.Activity;
import android.content.Context;

/**
 * The app's Glide entry point, as Glide's annotation processor names it: GlideApp.with(...) returns
 * the app's own request manager.
 */
public final class GlideApp {

    /**
     * Each overload casts the result to GlideRequests; any other type throws ClassCastException.
     */
    public static GlideRequests with(Activity activity) {
        return (GlideRequests) com.bumptech.glide.Glide.with(activity);
    }

    public static GlideRequests with(Context context) {
        // Glide ties the request's lifecycle to the kind of context it is given.
        return (GlideRequests) com.bumptech.glide.Glide.with(context);
    }

    public static GlideRequests with(android.support.v4.app.FragmentActivity fragmentActivity){
        // Overload for support FragmentActivity, so that calls from it choose this type over
        // Activity.
        return (GlideRequests) com.bumptech.glide.Glide.with(fragmentActivity);
    }
}
