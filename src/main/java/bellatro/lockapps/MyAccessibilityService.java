/*
 * Keeps the locked packages in static fields and, on each window-state change, starts the lock
 * screen through AppLockLauncher when a locked package that was not just handled comes to the
 * front. onServiceConnected must run before any event is handled: it creates prefs, marks
 * isAccess, loads the list, tells the polling service to stop, limits events to window-state
 * changes and registers a screen-off receiver. Going home, showing system UI, turning the screen
 * off and the immediately preference reset or reload this shared state, so the same app is locked
 * again on its next visit.
 */
package bellatro.lockapps;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.accessibility.AccessibilityEvent;

import java.util.ArrayList;

import bellatro.lockapps.update.AppLockLauncher;
import vault.goldclock.FileUtils;

/**
 * Watches window changes and opens the lock screen when a locked package comes to the front. It
 * takes over from BellaTroService while enabled.
 */
public class MyAccessibilityService extends AccessibilityService {

	/**
	 * Package of the home launcher, resolved again on every event so that a change of default
	 * launcher is picked up.
	 */
	private String homePackage = "";

	/**
	 * Replaced as a whole by reloadLockedPackages rather than edited in place.
	 */
	public static ArrayList<String> lockedPackages = new ArrayList<String>();
	public static String foregroundPackage;
	SharedPreferences prefs;

	/**
	 * Last package the lock screen was started for; events from that same package are skipped so
	 * that repeated window changes inside one app do not relaunch the lock. Empty means none.
	 */
	public static String lastHandledPackage = "";
	ScreenOffReceiver screenOffReceiver;

	/**
	 * True for 500 ms after the home screen appears; resetIgnoreTask clears it.
	 */
	boolean ignoreEvents = false;
	Handler handler = new Handler();
	Runnable resetIgnoreTask = new Runnable() {
		@Override
		public void run() {
			ignoreEvents = false;
		}
	};

	public void reloadLockedPackages() {
		lockedPackages = AppLockStore.getInstance(getApplicationContext()).getLockedApps();
		// so it will not be ignored when app is in foreground
		lastHandledPackage = "";
	}

	@Override
	public void onAccessibilityEvent(AccessibilityEvent event) {
		if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
			// The concatenation turns a null package name into the text null instead of throwing.
			String pkg = "" + event.getPackageName();
			// Events from this app itself, such as the lock screen, are skipped, as is everything
			// while frozen or quick-unlocked.
			if (ignoreEvents || pkg.equals(getPackageName()) || prefs.getBoolean("isFrozen", false) || prefs.getBoolean("isQuickUnlocked", false))
				return;

			Intent homeIntent = new Intent(Intent.ACTION_MAIN);
			homeIntent.addCategory(Intent.CATEGORY_HOME);
			ResolveInfo launchResolveInfo = getPackageManager()
					.resolveActivity(homeIntent,
							PackageManager.MATCH_DEFAULT_ONLY);

			homePackage = launchResolveInfo.activityInfo.packageName;

			if (pkg.equals(homePackage)) {
				try {
					// Dropping pending resets restarts the 500 ms window, so repeated home events
					// extend it.
					handler.removeCallbacksAndMessages(null);
					handler.postDelayed(resetIgnoreTask, 500);
					ignoreEvents = true;
				} catch (Exception ex) {
					ignoreEvents = false;
				}
				if (prefs.getBoolean("immediately", true)) {
					reloadLockedPackages();
				}

				lastHandledPackage = "";
			} else {
				if (pkg.contains("systemui")) lastHandledPackage = "";
				// Example: opening locked app A launches the lock and stores A; later events from
				// A are skipped until home, system UI or a reload clears the field.
				if (lockedPackages.contains(pkg) && !lastHandledPackage.equals(pkg)) {
					foregroundPackage = pkg;
					lastHandledPackage = pkg;
					AppLockLauncher.launchLock(this, pkg, true);
				}
			}
		}
	}

	@Override
	public void onInterrupt() {
	}

	@Override
	public void onDestroy() {
		// When accessibility is turned off, record that and start BellaTroService so locking
		// continues without this service.
		if(!FileUtils.isAccessibilityServiceEnabled(getApplicationContext())){
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("isAccess", false);
			editor.commit();
			startService(new Intent(getApplicationContext(), BellaTroService.class));
		}

		try {
			if(screenOffReceiver != null) {
				unregisterReceiver(screenOffReceiver);
			}
		} catch (Exception e){
		}

		super.onDestroy();
	}

	@TargetApi(16)
	@Override
	protected void onServiceConnected() {
		super.onServiceConnected();

		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("isAccess", true);
		editor.commit();

		reloadLockedPackages();
		sendBroadcast(new Intent(AppUtils.ACTION_STOP_SERVICE));

		AccessibilityServiceInfo info = new AccessibilityServiceInfo();
		info.eventTypes = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;
		info.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;
		if(Build.VERSION.SDK_INT >= 16) {
			info.flags = AccessibilityServiceInfo.FLAG_INCLUDE_NOT_IMPORTANT_VIEWS;
		}
		setServiceInfo(info);

		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		screenOffReceiver = new ScreenOffReceiver();
		registerReceiver(screenOffReceiver, intentFilter);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	class ScreenOffReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String intentName = intent.getAction();
			if (intentName.equals(Intent.ACTION_SCREEN_OFF)) {
				// Reloading also clears lastHandledPackage, so after the screen goes off the
				// locked app in front is locked again on its next event.
				reloadLockedPackages();
			}
		}
	}
}
