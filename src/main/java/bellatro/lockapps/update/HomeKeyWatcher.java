/*
 * Listens for the system's close-system-dialogs broadcast and turns its "reason" extra into
 * callbacks: "homekey" calls onHomeKey and "recentapps" calls onRecentApps. setCallback must be
 * called before register, because setCallback replaces the receiver and unregister only removes
 * the current one.
 */
package bellatro.lockapps.update;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

public class HomeKeyWatcher {
    private Context context;
    private IntentFilter filter;
    private SystemDialogReceiver receiver;
    private HomeKeyCallback listener;

    public HomeKeyWatcher(Context context) {
        this.context = context;
        receiver = new SystemDialogReceiver();
        filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
    }

    public void register() {
        // Registration errors are swallowed, and a receiver that failed to register delivers no
        // callbacks.
        try {
            if (receiver != null)
                context.registerReceiver(receiver, filter);
        } catch (Exception e) {
        }
    }

    public void setCallback(HomeKeyCallback callback) {
        this.listener = callback;
        receiver = new SystemDialogReceiver();
    }

    public void unregister() {
        // Unregistering a receiver that is not registered throws IllegalArgumentException. The
        // catch absorbs it, so repeated calls do nothing further.
        try {
            if (receiver != null)
                context.unregisterReceiver(receiver);
        } catch (Exception e) {
        }
    }

    public interface HomeKeyCallback {
        void onHomeKey();

        void onRecentApps();
    }

    public class SystemDialogReceiver extends BroadcastReceiver {
        final String reasonExtra = "reason";

        final String globalActionsReason = "globalactions";
        final String recentAppsReason = "recentapps";
        final String homeKeyReason = "homekey";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra(reasonExtra);
                // A broadcast with no reason, or with a reason other than the two handled,
                // produces no callback. The listener is read from the outer watcher when each
                // broadcast arrives.
                if (reason != null) {
                    Log.e("hg", "action:" + action + ",reason:" + reason);
                    if (listener != null) {
                        if (reason.equals(homeKeyReason)) {
                            listener.onHomeKey();
                        } else if (reason.equals(recentAppsReason)) {
                            listener.onRecentApps();
                        }
                    }
                }
            }
        }
    }
}
