/*
 * Handles a package broadcast by starting NewAppService with the package name. It does this only
 * for fresh installs, and only while the instaLock preference is true.
 */
package bellatro.lockapps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import bellatro.lockapps.update.NewAppService;

/**
 * A newly installed app (not an update) is offered for locking through NewAppService while
 * "lock new apps" (instaLock) is on.
 */
public class NewAppReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Without a data URI there is no package name. EXTRA_REPLACING marks a reinstall or
        // update. Both cases end here.
        if (intent.getData() == null || intent.getBooleanExtra(Intent.EXTRA_REPLACING, false))
            return;
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("instaLock", false)) {
            Intent service = new Intent(context, NewAppService.class);
            service.putExtra("packName", intent.getData().getSchemeSpecificPart());
            context.startService(service);
        }
    }
}
