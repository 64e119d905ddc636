/*
 * Asks the user whether to lock the app named by the packName extra of the start intent. With
 * overlay permission, it shows a full-screen, non-cancelable system-window dialog with Lock and
 * Cancel buttons. Without that permission, it passes the package name to NewAppDialogActivity and
 * stops. Lock records state 1 in AppLockStore and then, depending on the isAccess preference,
 * updates MyAccessibilityService.lockedPackages or broadcasts ACTION_RELOAD_APPS. Every button
 * ends in stopSelf, and onDestroy dismisses the dialog.
 */
package bellatro.lockapps.update;

import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import bellatro.lockapps.AppLockStore;
import bellatro.lockapps.MyAccessibilityService;
import bellatro.lockapps.NewAppDialogActivity;
import bellatro.lockapps.AppUtils;

import vault.goldclock.R;

public class NewAppService extends Service {

	View dialogView;
	Dialog dialog;
	Intent startIntent;
	/**
	 * Set once the dialog is up, so later start commands leave the first package and dialog
	 * unchanged.
	 */
	boolean started = false;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent == null) // restarted by the system: no app to offer
			return super.onStartCommand(intent, flags, startId);
		if (!started) {
			// The dialog uses a TYPE_PHONE system window, which needs overlay permission, so that
			// permission decides between the overlay and the activity.
			if (AppLockLauncher.hasOverlayPermission(this)) {
				started = true;
				// startIntent must be stored, and dialogView inflated, before showDialog and
				// setupDialogButtons run, because both read them.
				this.startIntent = intent;
				dialogView = LayoutInflater.from(this).inflate(
						R.layout.new_app_service_dialog, null);
				showDialog();
				setupDialogButtons();
			} else {
				Intent newAppDialogIntent = new Intent(this,
						NewAppDialogActivity.class);
				newAppDialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				newAppDialogIntent.putExtra("packName", intent.getStringExtra("packName"));
				startActivity(newAppDialogIntent);
				// Only the activity asks the user in this case, so the service ends right away.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	void showDialog() {
		// Skips creating a second dialog while one is already showing.
		if (dialog == null || !dialog.isShowing()) {
			dialog = new Dialog(this,
					android.R.style.Theme_Black_NoTitleBar_Fullscreen);
			dialog.setCanceledOnTouchOutside(false);
			dialog.setCancelable(false);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

			dialog.getWindow().setType(
					WindowManager.LayoutParams.TYPE_PHONE);
			dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
					WindowManager.LayoutParams.MATCH_PARENT);
			dialog.setContentView(dialogView);
			dialog.getWindow().setGravity(Gravity.CENTER);
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			dialog.show();
		}
	}

	public void setupDialogButtons() {
		final String packName = startIntent.getStringExtra("packName");
		PackageManager pm = getApplicationContext().getPackageManager();
		ApplicationInfo ai;
		try {
			// An uninstalled or unknown package falls back to the label "(unknown)" below.
			ai = pm.getApplicationInfo(packName, 0);
		} catch (final PackageManager.NameNotFoundException e) {
			ai = null;
		}
		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		final String appName = ai != null ? pm.getApplicationLabel(ai).toString()
				: "(unknown)";
		((TextView) dialogView.findViewById(R.id.tvAppName)).setText("Lock "
				+ appName + "?");
		dialogView.findViewById(R.id.rlCancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				stopSelf();
			}
		});
		dialogView.findViewById(R.id.rlLock).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stores state 1 for the package before notifying anyone, so any reload sees the
				// new value.
				AppLockStore.getInstance(getApplicationContext()).setLockState(packName, 1);
				// When isAccess is true, the running accessibility service's static collection is
				// updated directly, and the step is skipped if that collection is null. Otherwise,
				// a broadcast asks listeners to reload the app list.
				if (prefs.getBoolean("isAccess", false)) {
					if (MyAccessibilityService.lockedPackages != null)
						MyAccessibilityService.lockedPackages.add(packName);
				}else {
					Intent intent = new Intent(AppUtils.ACTION_RELOAD_APPS);
					sendBroadcast(intent);
				}
				stopSelf();

			}
		});
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		// Removes the overlay window along with the service, so the dialog never outlives it.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		super.onDestroy();
	}
}
