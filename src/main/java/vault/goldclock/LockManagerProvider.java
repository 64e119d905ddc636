package vault.goldclock;

import android.app.Activity;
import android.content.Context;

public final class LockManagerProvider {

    /**
     * Each overload casts the result to GlideRequests; any other type throws ClassCastException.
     */
    public static GlideRequests getLock(Activity cls) {
        return (GlideRequests) com.bumptech.glide.Glide.with(cls);
    }

    public static GlideRequests getLock(Context context) {
        return (GlideRequests) com.bumptech.glide.Glide.with(context);
    }

    public static GlideRequests getLock(android.support.v4.app.FragmentActivity fragmentActivity){
        return (GlideRequests) com.bumptech.glide.Glide.with(fragmentActivity);
    }
}
