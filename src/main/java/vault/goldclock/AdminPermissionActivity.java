/*
 * Settings screen with a switch that turns on uninstall prevention by making the app a device
 * administrator. Turning the switch on shows a disclosure dialog, and agreeing opens the system
 * add-admin screen. Its result either hides the warning on SettingActivity or turns the switch
 * back off. Turning the switch off removes the admin and shows the warning again, and each change
 * is saved under "uninstall". When the screen pauses, a one-shot timer checks a second later
 * whether the user left the app, a call is active or the screen is off, and if so closes the
 * settings screens and locks the app.
 */
package vault.goldclock;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.welletia.MyAdmin;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.swipebacklayout.SwipeBackActivity;
import com.swipebacklayout.SwipeBackLayout;

import java.util.Timer;
import java.util.TimerTask;

import bellatro.lockapps.AppUtils;

public class AdminPermissionActivity extends SwipeBackActivity implements CompoundButton.OnCheckedChangeListener {


    /**
     * Set while the system admin screen is in front, so the pause timer does not lock the app for
     * that expected departure. Cleared when the result comes back.
     */
    boolean permissionRequested;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    SwitchCompat uninstallToggle;
    DevicePolicyManager devicePolicyManager;
    ComponentName adminComponent;
    PowerManager powerManager;
    TelephonyManager telephonyManager;

    private AdView adView;

    private void requestAdminPermission() {
        permissionRequested = true;
        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent);
        intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getResources().
                getString(R.string.admin_policy));
        // Request code 1 is the code that onActivityResult matches.
        startActivityForResult(intent, 1);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        permissionRequested = false;
        switch (requestCode) {
            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    // Success hides the warning text on the settings screen held in
                    // SettingActivity.instance.
                    SettingActivity.instance.warningText.setVisibility(View.GONE);
                } else {
                    Toast.makeText(this,
                            "without permission App protection not gonna work",
                            Toast.LENGTH_LONG).show();

                    // Unchecking re-enters onCheckedChanged with false, which saves false, calls
                    // removeActiveAdmin and shows the warning again.
                    uninstallToggle.setChecked(false);
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }

    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean check) {
        switch (button.getId()) {
            case R.id.uninstall_toggle:
                // The preference is written before the dialog appears, so a checked switch is
                // saved as true while the system screen is pending. A refusal later overwrites it
                // with false through setChecked(false).
                prefsEditor.putBoolean("uninstall", check);
                if (check) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog_Alert);
                    builder.setTitle("Disclosure");
                    builder.setMessage("To prevent Clock being uninstalled, " +
                            "Clock needs Device Administrator Permission and Clock never use" +
                            " any other Device Administrator permission except uninstallation prevention.\n\n" +
                            "You can disable Device Administrator Permission for this app anytime. " +
                            "You can go to Settings->Security->Device administrators" +
                            " Or Turn off Switch from this app.");

                    builder.setPositiveButton("I AGREE", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            requestAdminPermission();
                        }
                    });
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Cancelling the dialog, by back or by tapping outside it, unchecks
                            // the switch, which runs the off branch of this same listener.
                            uninstallToggle.setChecked(false);
                        }
                    });
                    builder.create().show();
                } else {
                    devicePolicyManager.removeActiveAdmin(adminComponent);
                    SettingActivity.instance.warningText.setVisibility(View.VISIBLE);
                }
                break;


        }

        // commit writes synchronously, so the value is stored before the method returns.
        prefsEditor.commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_admin_protection);
        getSwipeBackLayout().setEdgeTrackingEnabled(SwipeBackLayout.EDGE_LEFT);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        adView.loadAd(adRequest);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefsEditor = prefs.edit();

        devicePolicyManager = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
        adminComponent = new ComponentName(this, MyAdmin.class);
        // The null check covers a missing device policy service; in that case the switch starts
        // off.
        boolean active = (devicePolicyManager != null)
                && devicePolicyManager.isAdminActive(adminComponent);

        powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        uninstallToggle = findViewById(R.id.uninstall_toggle);
        // The initial state is set before the listener is attached, so opening the screen neither
        // shows the dialog nor removes the admin.
        uninstallToggle.setChecked(active);
        uninstallToggle.setOnCheckedChangeListener(this);

        findViewById(R.id.rlStart).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the row flips the switch and goes through onCheckedChanged, just like
                // tapping the switch itself.
                uninstallToggle.setChecked(!uninstallToggle.isChecked());
            }
        });

        TextView textViewTitle = findViewById(R.id.textView4);
        textViewTitle.setTypeface(FileUtils.typeface);
    }

    @Override
    protected void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        if (adView != null) {
            adView.pause();
        }
        if (telephonyManager != null) {

            // Each pause creates a new Timer whose task runs once after 1000 ms and then cancels
            // the timer, which ends its thread.
            final Timer timer = new Timer();
            TimerTask mytask = new TimerTask() {

                @Override
                public void run() {
                    try {

                        // Example: the user presses home, so a second later the foreground package
                        // is a different one. Unless the admin screen was requested,
                        // SettingActivity and InitialActivity are finished and lockApp is called
                        // with false.
                        if (AppUtils.isCallActive(telephonyManager) ||
                                !AppUtils.getForegroundPackage(getApplicationContext()).
                                        equals(getPackageName())) {

                            if (!permissionRequested) {
                                if (SettingActivity.instance != null)
                                    SettingActivity.instance.finish();
                                if (InitialActivity.instance != null)
                                    InitialActivity.instance.finish();
                                AppUtils.lockApp(AdminPermissionActivity.this, false);
                            }
                        }

                        // The screen-off test runs independently of the first test, so both
                        // branches can run in one pass. This branch also finishes this activity
                        // and calls lockApp with true.
                        if (!AppUtils.isScreenOn(powerManager)) {
                            if (SettingActivity.instance != null)
                                SettingActivity.instance.finish();
                            if (InitialActivity.instance != null)
                                InitialActivity.instance.finish();
                            AdminPermissionActivity.this.finish();

                            AppUtils.lockApp(AdminPermissionActivity.this, true);

                        }
                    } catch (Exception e) {
                        // Any exception ends the remaining checks for this run; a screen that was
                        // never opened is skipped.
                        e.printStackTrace();
                    }
                    timer.cancel();
                }
            };

            timer.schedule(mytask, 1000);
        }
        // Applies the exit animation on every pause, including when the timer later finds nothing
        // to do.
        overridePendingTransition(0, R.anim.activity_exit_anim);
        super.onPause();
    }

    @Override
    protected void onResume() {
        if (adView != null) {
            adView.resume();
        }
        super.onResume();
    }
}
