/*
 * Runs when the freeze alarm fires and marks the app lock as started and no longer frozen in the
 * default preferences.
 */
package bellatro.lockapps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * End of a freeze set in ApplockSettingActivity: enables the app lock again, as the "Enable App
 * Lock" choice there does.
 */
public class AlarmReciever extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // commit writes synchronously, so both flags are saved before the service starts below.
        prefs.edit().putBoolean("startApplock", true).putBoolean("isFrozen", false).commit();
        // The flags are written either way, but only when isAccess is false does it start
        // BellaTroService and broadcast ACTION_START_LOCK.
        if (!prefs.getBoolean("isAccess", false)) {
            context.startService(new Intent(context, BellaTroService.class));
            context.sendBroadcast(new Intent(AppUtils.ACTION_START_LOCK));
        }
    }
}
