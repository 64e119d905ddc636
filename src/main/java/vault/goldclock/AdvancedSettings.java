/*
 * Advanced settings screen with a hide switch, a link to the icon changer and an optional
 * face-down action driven by the accelerometer. When the "faceDown" preference is on, turning the
 * phone face down performs the action chosen by "selectedPos": go to the home screen, launch the
 * saved package, or open the saved URL. The sensor listener runs between onResume and onStop. On
 * stop, a one-shot timer checks a second later whether the app was left, a call is active or the
 * screen is off, and if so closes the settings screens and locks the app.
 */
package vault.goldclock;

import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.swipebacklayout.SwipeBackActivity;
import com.swipebacklayout.SwipeBackLayout;

import java.util.Timer;
import java.util.TimerTask;

import bellatro.lockapps.AppUtils;

public class AdvancedSettings extends SwipeBackActivity {

    SensorManager sensorManager;
    SharedPreferences prefs;
    Sensor sensor;
    /**
     * Set when the face-down action fires and cleared in onResume, so it fires once each time the
     * screen is shown.
     */
    boolean faceDownTriggered;
    String url;
    public int selectedPos;
    TelephonyManager telephonyManager;
    PowerManager powerManager;
    /**
     * Static reference to the most recently created instance of this screen.
     */
    public static AdvancedSettings instance;
    /**
     * True while ChangeIconActivity is being opened, so onPause skips the exit animation. Reset in
     * onResume.
     */
    boolean iconChanging;
    SwitchCompat hideToggle;
    private AdView adView;


    boolean urlOpened = false;

    private SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
        @Override
        public void onSensorChanged(SensorEvent event) {
            // values[2] is the acceleration in m/s² along the axis out of the screen. Lying flat
            // face up reads about +9.8, and face down about -9.8.
            float z = event.values[2];

            if (z > 9 && z < 10) {
                // face up: ignored
            } else if (z > -10 && z < -9) {
                if (!faceDownTriggered) {
                    faceDownTriggered = true;

                    // selectedPos 1 launches the package stored under "Package_Name", 2 opens
                    // "URL_Name" in a viewer, and 0 sends the user home; any other value does
                    // nothing.
                    if (selectedPos == 1) {

                        String packageName = prefs.getString("Package_Name", null);
                        FileUtils.launchApp(getApplicationContext(),
                                getPackageManager(), packageName);

                    }

                    if (selectedPos == 2) {
                        url = prefs.getString("URL_Name", null);
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                        urlOpened = true;
                        selectedPos = 2;
                    }

                    if (selectedPos == 0) {
                        Intent startMain = new Intent(Intent.ACTION_MAIN);
                        startMain.addCategory(Intent.CATEGORY_HOME);
                        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(startMain);
                    }

                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_advanced_settings);
        getSwipeBackLayout().setEdgeTrackingEnabled(SwipeBackLayout.EDGE_LEFT);

        instance = this;
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        final SharedPreferences.Editor editor = prefs.edit();

        hideToggle = findViewById(R.id.btnHide);
        // The switch shows the inverse of "doCopy", so checked means doCopy is false. Each change
        // writes the inverse back and sets FileUtils.hasTreeUri to that same inverse.
        hideToggle.setChecked(!prefs.getBoolean("doCopy", false));

        hideToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                FileUtils.hasTreeUri = !b;
                editor.putBoolean("doCopy", !b);
                editor.commit();
            }
        });

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        findViewById(R.id.rlHide).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideToggle.setChecked(!hideToggle.isChecked());
            }
        });

        try {

            // The listener is set up only if "faceDown" was on when the screen was created;
            // changing the preference takes effect at the next onCreate.
            if (prefs.getBoolean("faceDown", false)) {

                selectedPos = prefs.getInt("selectedPos", 0);

                sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
                // On a device with no accelerometer, get(0) throws and the empty catch skips
                // registration.
                sensor = sensorManager.getSensorList(
                        Sensor.TYPE_ACCELEROMETER).get(0);

                sensorManager.registerListener(sensorListener, sensor,
                        SensorManager.SENSOR_DELAY_NORMAL);
            }
        } catch (Exception e) {
        }

        adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        adView.loadAd(adRequest);

        findViewById(R.id.rl_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag is set before the start so that the onPause this start causes keeps the
                // enter animation.
                iconChanging = true;
                startActivity(new Intent(getApplicationContext(),
                        ChangeIconActivity.class));
                overridePendingTransition(R.anim.activity_enter_animation,
                        android.R.anim.fade_out);
            }
        });

        TextView textViewTitle = findViewById(R.id.tvIcon);
        textViewTitle.setTypeface(FileUtils.typeface);
        textViewTitle = findViewById(R.id.textViewIcon);
        textViewTitle.setTypeface(FileUtils.typeface);
        textViewTitle = findViewById(R.id.tvFiles);
        textViewTitle.setTypeface(FileUtils.typeface);
        textViewTitle = findViewById(R.id.tvDesc);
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
        // Normal departures use the exit animation, while opening the icon screen keeps the
        // animation chosen at the click.
        if (!iconChanging) {
            overridePendingTransition(0, R.anim.activity_exit_anim);
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        if (adView != null) {
            adView.resume();
        }
        iconChanging = false;
        // Clearing the flag here lets the action fire again after the user returns, for example
        // from the launched app or the browser.
        faceDownTriggered = false;
        try {
            // sensorManager is non-null only when the face-down feature was set up in onCreate.
            if (sensorManager != null)
                sensorManager.registerListener(sensorListener, sensor,
                        SensorManager.SENSOR_DELAY_NORMAL);
        } catch (Exception e) {
        }
        super.onResume();
    }

    @Override
    protected void onStop() {
        try {
            // Unregistering here stops face-down actions while the screen is not visible; onResume
            // registers the listener again.
            if (sensorManager != null)
                sensorManager.unregisterListener(sensorListener);
        } catch (Exception e) {
        }
        if (telephonyManager != null) {
            final Timer timer = new Timer();
            TimerTask mytask = new TimerTask() {

                @Override
                public void run() {
                    try {
                        if (AppUtils.isCallActive(telephonyManager) ||
                                !AppUtils.getForegroundPackage(getApplicationContext()).
                                        equals(getPackageName())) {
                            try {
                                // If InitialActivity.instance is null, the exception also skips
                                // SettingActivity, but the catch lets lockApp still run.
                                InitialActivity.instance.finish();
                                SettingActivity.instance.finish();
                            } catch (Exception e) {
                            }

                            AppUtils.lockApp(AdvancedSettings.this, false);

                        }
                        // As in AdminPermissionActivity, screen-off locks with true. Here, though,
                        // this activity is not finished and no pending-request flag is checked.
                        if (!AppUtils.isScreenOn(powerManager)) {
                            try {
                                InitialActivity.instance.finish();
                                SettingActivity.instance.finish();
                            } catch (Exception e) {
                            }

                            AppUtils.lockApp(AdvancedSettings.this, true);

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    timer.cancel();
                }
            };

            // The task runs once after 1000 ms and then cancels its own timer.
            timer.schedule(mytask, 1000);
        }
        overridePendingTransition(0, R.anim.activity_exit_anim);
        super.onStop();
    }

}
