/*
 * Asks whether to lock the package named by the "packName" extra, showing its label as "Lock
 * <name>?". Lock marks the package in AppLockStore and then updates whichever locker is active,
 * while the other button just closes the dialog.
 */
package bellatro.lockapps;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import vault.goldclock.R;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class NewAppDialogActivity extends android.support.v7.app.AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_new_app);
		Typeface font = Typeface.createFromAsset(getAssets(), "tf.ttf");

		// On API 21 and up the window draws the system bar backgrounds with a transparent status
		// bar.
		if (Build.VERSION.SDK_INT >= 21) {
			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(Color.TRANSPARENT);
		}

		final String packName = getIntent().getStringExtra("packName");

		PackageManager pm = getApplicationContext().getPackageManager();
		ApplicationInfo ai;
		try {
			ai = pm.getApplicationInfo(packName, 0);
		} catch (final PackageManager.NameNotFoundException e) {
			ai = null;
		}
		// Falls back to "(unknown)" when getApplicationInfo throws NameNotFoundException.
		final String applicationName = (String) (ai != null ? pm.getApplicationLabel(ai) : "(unknown)");

		((TextView) findViewById(R.id.tvAppName)).setText("Lock " + applicationName + "?");
		((TextView) findViewById(R.id.tvAppName)).setTypeface(font);
		((TextView) findViewById(R.id.tvLater)).setTypeface(font);
		((TextView) findViewById(R.id.tvLock)).setTypeface(font);

		findViewById(R.id.rlCancel).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.rlLock).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// lock button
				AppLockStore.getInstance(getApplicationContext()).setLockState(packName, 1);

				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

				// With "isAccess" set, the package is added straight to MyAccessibilityService's
				// list when that list exists. Otherwise ACTION_RELOAD_APPS makes BellaTroService
				// reread the store, which already holds the new state.
				if (pref.getBoolean("isAccess", false)) {

					if (MyAccessibilityService.lockedPackages != null) {
						MyAccessibilityService.lockedPackages.add(packName);
					}

				} else {
					Intent intent = new Intent(AppUtils.ACTION_RELOAD_APPS);
					sendBroadcast(intent);
				}

				finish();
			}
		});

	}

	@Override
	protected void onDestroy() {
		// Zero animations on every lifecycle step, so the dialog appears and goes away without a
		// transition.
		overridePendingTransition(0, 0);
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		overridePendingTransition(0, 0);
		super.onPause();
	}

	@Override
	protected void onResume() {
		overridePendingTransition(0, 0);
		super.onResume();
	}
}
