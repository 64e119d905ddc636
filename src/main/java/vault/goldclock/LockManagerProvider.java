package vault.goldclock;

import android.app.Activity;
import android.content.Context;

public final class LockManagerProvider {

    /**
     * Each overload casts the result to TaskChecker; any other type throws ClassCastException.
     */
    public static TaskChecker getLock(Activity cls) {
        return (TaskChecker) com.bumptech.glide.Glide.with(cls);
    }

    public static TaskChecker getLock(Context context) {
        return (TaskChecker) com.bumptech.glide.Glide.with(context);
    }

    public static TaskChecker getLock(android.support.v4.app.FragmentActivity fragmentActivity){
        return (TaskChecker) com.bumptech.glide.Glide.with(fragmentActivity);
    }
}
