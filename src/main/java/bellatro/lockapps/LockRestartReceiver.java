/*
 * Starts BellaTroService on any broadcast it receives, but only while startApplock is on and
 * isAccess is off, so it does not start the service when the accessibility path is chosen.
 */
package bellatro.lockapps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Starts BellaTroService again after the device boots or after the service was destroyed without
 * being asked to stop ("secret.unstoppable.service"), while the lock is on (startApplock) and the
 * accessibility service does not watch the apps.
 */
public class LockRestartReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs.getBoolean("startApplock", false) && !prefs.getBoolean("isAccess", false)) {
            context.startService(new Intent(context, BellaTroService.class));
        }
    }
}
