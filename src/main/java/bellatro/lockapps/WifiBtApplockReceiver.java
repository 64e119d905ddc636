/*
 * Puts the Wi-Fi and Bluetooth switches behind the lock screen. This applies when locking is on
 * for a radio and neither "isFrozen" nor "isQuickUnlocked" is set. Turning that radio on is then
 * undone, and if it is still off one second later, AppLockActivity opens with a "wifiLock" or
 * "btLock" extra. The "wifiDisabled" and "btDisabled" preferences mark whether the radio should be
 * forced off, and both count as true when missing.
 */
package bellatro.lockapps;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.preference.PreferenceManager;

public class WifiBtApplockReceiver extends BroadcastReceiver {
	/**
	 * Kept in a field so the delayed runnables can still start the activity after onReceive
	 * returns.
	 */
	private Context context;
	String tag = getClass().getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		this.context = context;
		SharedPreferences spf = PreferenceManager
				.getDefaultSharedPreferences(this.context);
		SharedPreferences.Editor editor = spf.edit();
		boolean isWifiLock = spf.getBoolean("wifiLock", false);
		boolean isBtLock = spf.getBoolean("btLock", false);
		String action = intent.getAction();
		if (action
				.equalsIgnoreCase("android.net.wifi.WIFI_STATE_CHANGED")) {
			if (isWifiLock && !spf.getBoolean("isFrozen", false) && !spf.getBoolean("isQuickUnlocked", false)) {
				int wifiState = intent.getIntExtra(
						WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
				// Wi-Fi reported off and confirmed off by WifiManager is remembered, so a later
				// enable is intercepted.
				if (wifiState == WifiManager.WIFI_STATE_DISABLED) {
					WifiManager wm = (WifiManager) this.context
							.getSystemService(Context.WIFI_SERVICE);
					if (!wm.isWifiEnabled()) {
						editor.putBoolean("wifiDisabled", true);
						editor.commit();
					}
				}
				if (wifiState == WifiManager.WIFI_STATE_ENABLED) {
					final WifiManager wm = (WifiManager) this.context
							.getSystemService(Context.WIFI_SERVICE);
					// A missing preference counts as true, so the first enable seen is also turned
					// back off.
					if (spf.getBoolean("wifiDisabled", true)) {
						wm.setWifiEnabled(false);
						// Handler bound to the looper of the thread running onReceive. The 1 s
						// delay gives the disable time to take effect before the check.
						Handler handle = new Handler();
						handle.postDelayed(new Runnable() {
							public void run() {
								if (!wm.isWifiEnabled()) {
									Intent intent = new Intent(
											WifiBtApplockReceiver.this.context,
											AppLockActivity.class);
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									intent.putExtra("wifiLock", true);
									WifiBtApplockReceiver.this.context.startActivity(intent);

								}
							}
						}, 1000L);
					}
				}
			}
		} else if (action
				.equalsIgnoreCase(BluetoothAdapter.ACTION_STATE_CHANGED) && isBtLock) {
			if (!spf.getBoolean("isFrozen", false) && !spf.getBoolean("isQuickUnlocked", false)) {

				int btState = intent.getIntExtra(
						BluetoothAdapter.EXTRA_STATE,
						Integer.MIN_VALUE);
				// Unknown or missing states (the Integer.MIN_VALUE default) match no case and are
				// ignored.
				switch (btState) {
				case BluetoothAdapter.STATE_TURNING_ON:
					final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

					if (spf.getBoolean("btDisabled", true)) {
						adapter.disable();
					}
					Handler handle = new Handler();
					handle.postDelayed(new Runnable() {
						public void run() {
							if (!adapter.isEnabled()) {
								Intent intent = new Intent(WifiBtApplockReceiver.this.context, AppLockActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								intent.putExtra("btLock", true);
								WifiBtApplockReceiver.this.context.startActivity(intent);
							}
						}
					}, 1000L);
					break;
				// Reaching STATE_ON sets btDisabled, so the next turning-on is intercepted again.
				case BluetoothAdapter.STATE_ON:
					editor.putBoolean("btDisabled", true);
					editor.commit();
					break;
				}
			}
		}
	}
}
