/*
 * Collects static helpers for the lock code: intent action names, screen and call state checks,
 * detection of the foreground app from usage events, closing a left screen, package lookup and dp
 * conversion. getForegroundPackage keeps the last package and event time in static fields between
 * calls, so each call reads only the events since the previous one.
 */
package bellatro.lockapps;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import vault.goldclock.ManageSpaceActivity;

public class AppUtils {

    public static final String ACTION_RELOAD_APPS = "vault.goldclock.applock.RELOAD_APPS";
    public static final String ACTION_STOP_SERVICE = "vault.goldclock.applock.STOP_SERVICE";
    public static final String ACTION_UNLOCK_APP = "vault.goldclock.applock.UNLOCK_APP";
    public static final String ACTION_START_LOCK = "vault.goldclock.applock.START_LOCK";

    // The maker's signing certificate (Signature.toCharsString form). It is not part of this tree.
    private static final String MAKER_SIGNATURE = "";

    /**
     * Shared by all getForegroundPackage calls under the class lock; a lastEventTime of 0 means no
     * event has been seen yet.
     */
    private static String lastForegroundPackage;
    private static long lastEventTime;

    public static String getSignature() {
        return MAKER_SIGNATURE;
    }

    /**
     * isInteractive exists from API 20; older devices fall back to isScreenOn.
     */
    public static boolean isScreenOn(PowerManager powerManager) {
        if (Build.VERSION.SDK_INT >= 20)
            return powerManager.isInteractive();
        return powerManager.isScreenOn();
    }

    /**
     * A ringing phone counts as active as well as an ongoing call.
     */
    public static boolean isCallActive(TelephonyManager telephonyManager) {
        return telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE;
    }

    public static String getForegroundPackage(Context context) {
        UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        return getForegroundPackage(usageStatsManager, context);
    }

    /**
     * The package of the last activity moved to the front, from the usage events since the last call.
     * With no usage event known (no usage access), the app's own package while its process is in
     * the foreground, else "".
     */
    public static synchronized String getForegroundPackage(UsageStatsManager usageStatsManager, Context context) {
        long now = System.currentTimeMillis();
        // The first call, or a stored time later than now, looks back one hour; later calls start
        // at the last event seen, e.g. lastEventTime 5000 and now 9000 query 5000 to 9001. The end
        // is now+1 because the end bound is exclusive.
        long from = lastEventTime > 0 && lastEventTime <= now ? lastEventTime : now - 60 * 60 * 1000;
        UsageEvents events = usageStatsManager.queryEvents(from, now + 1);
        UsageEvents.Event event = new UsageEvents.Event();
        while (events.hasNextEvent()) {
            events.getNextEvent(event);
            // Using >= keeps an event with the same stamp as the stored one, so a newer package at
            // the same millisecond still replaces it; the last matching event in the list wins.
            if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND && event.getTimeStamp() >= lastEventTime) {
                lastForegroundPackage = event.getPackageName();
                lastEventTime = event.getTimeStamp();
            }
        }
        // Reached only while no foreground event has ever been seen. Once a package is stored, it
        // is returned even when no new events arrive.
        if (lastForegroundPackage == null) {
            ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
            ActivityManager.getMyMemoryState(process);
            return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND ? context.getPackageName() : "";
        }
        return lastForegroundPackage;
    }

    /**
     * Closes a vault or locker screen that was left, so the clock's passcode is asked again. When
     * the screen went off, the clock is also brought to the front for when it comes back on.
     */
    public static void lockApp(final Activity activity, final boolean screenOff) {
        // Posted to the UI thread so this can be called from any thread; CLEAR_TOP brings an
        // existing clock screen forward instead of stacking a new one.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.finish();
                if (screenOff) {
                    activity.startActivity(new Intent(activity, ManageSpaceActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                }
            }
        });
    }

    /**
     * Only NameNotFoundException maps to false; any other exception propagates.
     */
    public static boolean isPackageInstalled(String packageName, PackageManager packageManager) {
        try {
            packageManager.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static float dpToPx(int dp, Context context) {
        return dp * context.getResources().getDisplayMetrics().density;
    }
}
