package vault.goldclock;

import android.app.Activity;
import android.content.Context;

public final class LockManagerProvider {

    /**
     * Each overload casts the result to TaskChecker; any other type throws ClassCastException.
     */
    public static TaskChecker getLock(Activity cls) {
        return (TaskChecker) com.b.a.e_2.a(cls);
    }

    public static TaskChecker getLock(Context context) {
        return (TaskChecker) com.b.a.e_2.b(context);
    }

    public static TaskChecker getLock(android.support.v4.a.j fragmentActivity){
        return (TaskChecker) com.b.a.e_2.a(fragmentActivity);
    }
}
