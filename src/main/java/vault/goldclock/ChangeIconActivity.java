/*
 * Lets the user pick one of six launcher entries for the app, showing a tick on the chosen tile
 * and switching which component the package manager has enabled. The chosen class name is held in
 * selectedComponent. onCreate reads it from the default shared preferences under "cmpName", and
 * each click writes it back, so the tick on the next visit matches the enabled entry. When the
 * "faceDown" preference is on, an accelerometer listener fires one configured action per resume
 * when the phone lies face down. On stop, a one-shot timer checks a second later whether the user
 * left the app or turned the screen off, then finishes the related screens and locks the app.
 */
package vault.goldclock;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.swipebacklayout.SwipeBackLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import bellatro.lockapps.AppUtils;

public class ChangeIconActivity extends com.swipebacklayout.SwipeBackActivity implements View.OnClickListener {
    public static String tagString = "m.mgmomlmdmcmlmomcmkm";
    List<String> nameList = new ArrayList<String>();
    FrameLayout iconFrame0, iconFrame1, iconFrame2, iconFrame3, iconFrame4, iconFrame5;
    ImageView tickView0, tickView1, tickView2, tickView3, tickView4, tickView5;
    TelephonyManager telephonyManager;
    /**
     * Fully qualified class name of the launcher component that is enabled now. It must hold the
     * current entry before onClick runs, because onClick disables whatever it names before
     * reassigning it.
     */
    String selectedComponent;
    SharedPreferences preferences;
    SharedPreferences.Editor editor;
    String urlName;
    Sensor sensor;
    SensorManager sensorManager;
    /**
     * Face-down action read from "selectedPos": 0 opens the home screen, 1 launches the stored
     * package and 2 opens the stored URL, while any other value does nothing. It is read only when
     * "faceDown" is on.
     */
    public int selectedPosition;
    PowerManager powerManager;
    boolean actionTriggered;

    /**
     * The disable call runs before the switch reassigns selectedComponent, so it targets the old
     * entry and the later call enables the new one. Example: the stored value is ClockActivity2
     * and the user taps flIcon4, so ClockActivity2 is disabled, ClockActivityWeather is enabled
     * and "cmpName" becomes ClockActivityWeather. Tapping the tile already ticked disables and
     * then re-enables the same component.
     */
    @Override
    public void onClick(View v) {
        /**
         * Disable previous Entry
         */
        getPackageManager().setComponentEnabledSetting(new ComponentName("vault.goldclock", selectedComponent),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        if (nameList != null) {
            nameList.clear();
        }
        // An id that matches no case leaves selectedComponent unchanged, so the enable step below
        // turns back on the component that was just disabled.
        switch (v.getId()) {
            case R.id.flIcon0:
                tickView0.setVisibility(View.VISIBLE);
                tickView1.setVisibility(View.GONE);
                tickView2.setVisibility(View.GONE);
                tickView3.setVisibility(View.GONE);
                tickView4.setVisibility(View.GONE);
                tickView5.setVisibility(View.GONE);
                selectedComponent = "vault.goldclock.ClockActivityMain";
                break;
            case R.id.flIcon1:
                tickView0.setVisibility(View.GONE);
                tickView1.setVisibility(View.VISIBLE);
                tickView2.setVisibility(View.GONE);
                tickView3.setVisibility(View.GONE);
                tickView4.setVisibility(View.GONE);
                tickView5.setVisibility(View.GONE);
                selectedComponent = "vault.goldclock.ClockActivity2";
                break;
            case R.id.flIcon2:
                tickView0.setVisibility(View.GONE);
                tickView1.setVisibility(View.GONE);
                tickView2.setVisibility(View.VISIBLE);
                tickView3.setVisibility(View.GONE);
                tickView4.setVisibility(View.GONE);
                tickView5.setVisibility(View.GONE);
                selectedComponent = "vault.goldclock.ClockActivity3";
                break;
            case R.id.flIcon3:
                tickView0.setVisibility(View.GONE);
                tickView1.setVisibility(View.GONE);
                tickView2.setVisibility(View.GONE);
                tickView3.setVisibility(View.VISIBLE);
                tickView4.setVisibility(View.GONE);
                tickView5.setVisibility(View.GONE);
                selectedComponent = "vault.goldclock.ClockActivityNews";
                break;
            case R.id.flIcon4:
                tickView0.setVisibility(View.GONE);
                tickView1.setVisibility(View.GONE);
                tickView2.setVisibility(View.GONE);
                tickView3.setVisibility(View.GONE);
                tickView4.setVisibility(View.VISIBLE);
                tickView5.setVisibility(View.GONE);
                selectedComponent = "vault.goldclock.ClockActivityWeather";
                break;
            case R.id.flIcon5:
                tickView0.setVisibility(View.GONE);
                tickView1.setVisibility(View.GONE);
                tickView2.setVisibility(View.GONE);
                tickView3.setVisibility(View.GONE);
                tickView4.setVisibility(View.GONE);
                tickView5.setVisibility(View.VISIBLE);
                selectedComponent = "vault.goldclock.ClockActivityAudio";
                break;
        }
        //Enable New one
        getPackageManager().setComponentEnabledSetting(new ComponentName("vault.goldclock", selectedComponent),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        Toast.makeText(getApplicationContext(), "App Icon Changed. Please read 'Note'", Toast.LENGTH_SHORT).show();
        //Save the preference
        editor.putString("cmpName", selectedComponent);
        // commit writes synchronously, so the new name is stored before the next onCreate reads
        // "cmpName".
        editor.commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_change_icon);
        getSwipeBackLayout().setEdgeTrackingEnabled(SwipeBackLayout.EDGE_LEFT);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        editor = preferences.edit();
        // With nothing stored, the default is the first entry, which ticks tile 0 in the switch
        // below. A stored name that matches no case changes no tick, so the tiles keep the
        // visibility the layout gives them.
        selectedComponent = preferences.getString("cmpName", "vault.goldclock.ClockActivityMain");
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        iconFrame0 = (FrameLayout) findViewById(R.id.flIcon0);
        iconFrame1 = (FrameLayout) findViewById(R.id.flIcon1);
        iconFrame2 = (FrameLayout) findViewById(R.id.flIcon2);
        iconFrame3 = (FrameLayout) findViewById(R.id.flIcon3);
        iconFrame4 = (FrameLayout) findViewById(R.id.flIcon4);
        iconFrame5 = (FrameLayout) findViewById(R.id.flIcon5);
        tickView0 = (ImageView) findViewById(R.id.ivTick0);
        tickView1 = (ImageView) findViewById(R.id.ivTick1);
        tickView2 = (ImageView) findViewById(R.id.ivTick2);
        tickView3 = (ImageView) findViewById(R.id.ivTick3);
        tickView4 = (ImageView) findViewById(R.id.ivTick4);
        tickView5 = (ImageView) findViewById(R.id.ivTick5);
        iconFrame0.setOnClickListener(this);
        iconFrame1.setOnClickListener(this);
        iconFrame2.setOnClickListener(this);
        iconFrame3.setOnClickListener(this);
        iconFrame4.setOnClickListener(this);
        iconFrame5.setOnClickListener(this);

        /**
         * Selection Preference
         */
        switch (selectedComponent) {
            case "vault.goldclock.ClockActivityMain":
                tickView0.setVisibility(View.VISIBLE);
                tickView1.setVisibility(View.GONE);
                tickView2.setVisibility(View.GONE);
                tickView3.setVisibility(View.GONE);
                tickView4.setVisibility(View.GONE);
                tickView5.setVisibility(View.GONE);
                break;
            case "vault.goldclock.ClockActivity2":
                tickView0.setVisibility(View.GONE);
                tickView1.setVisibility(View.VISIBLE);
                tickView2.setVisibility(View.GONE);
                tickView3.setVisibility(View.GONE);
                tickView4.setVisibility(View.GONE);
                tickView5.setVisibility(View.GONE);
                break;
            case "vault.goldclock.ClockActivity3":
                tickView0.setVisibility(View.GONE);
                tickView1.setVisibility(View.GONE);
                tickView2.setVisibility(View.VISIBLE);
                tickView3.setVisibility(View.GONE);
                tickView4.setVisibility(View.GONE);
                tickView5.setVisibility(View.GONE);
                break;
            case "vault.goldclock.ClockActivityNews":
                tickView0.setVisibility(View.GONE);
                tickView1.setVisibility(View.GONE);
                tickView2.setVisibility(View.GONE);
                tickView3.setVisibility(View.VISIBLE);
                tickView4.setVisibility(View.GONE);
                tickView5.setVisibility(View.GONE);
                break;
            case "vault.goldclock.ClockActivityWeather":
                tickView0.setVisibility(View.GONE);
                tickView1.setVisibility(View.GONE);
                tickView2.setVisibility(View.GONE);
                tickView3.setVisibility(View.GONE);
                tickView4.setVisibility(View.VISIBLE);
                tickView5.setVisibility(View.GONE);
                break;
            case "vault.goldclock.ClockActivityAudio":
                tickView0.setVisibility(View.GONE);
                tickView1.setVisibility(View.GONE);
                tickView2.setVisibility(View.GONE);
                tickView3.setVisibility(View.GONE);
                tickView4.setVisibility(View.GONE);
                tickView5.setVisibility(View.VISIBLE);
                break;
        }
        TextView textViewNote = (TextView) findViewById(R.id.tvNotes);
        textViewNote.setTypeface(FileUtils.typeface);

        /**
         * Register the face-down sensor listener
         */
        try {
            // The sensor is set up only here. With "faceDown" off, sensorManager stays null, so
            // onResume and onStop skip registering and unregistering.
            if (preferences.getBoolean("faceDown", false)) {
                selectedPosition = preferences.getInt("selectedPos", 0);
                sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
                // If the device reports no accelerometer, get(0) throws and the empty catch ends
                // the setup with sensorManager already assigned but sensor still null.
                sensor = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
                sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
        } catch (Exception e) {
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        // The toolbar's up arrow acts as back, and the item is still handed to super afterwards.
        if (id == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // The exit animation is applied to the transition that is starting as this activity
        // pauses, and 0 leaves the incoming activity without an animation.
        overridePendingTransition(0, R.anim.activity_exit_anim);

        super.onPause();
    }

    @Override
    protected void onResume() {
        // Cleared on every resume, so one new face-down action can fire after the user returns to
        // this screen.
        actionTriggered = false;
        /** Register sensors again
         *
         */
        try {
            if (sensorManager != null) {
                // This registration pairs with the unregister in onStop, so the listener receives
                // readings only while the activity is between resume and stop.
                sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
        } catch (Exception e) {
        }
        super.onResume();
    }

    /**
     * Triggers the configured action once when the device is turned face down
     */
    private SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            float zValue;
            try {
                // values[2] is the acceleration along the device's z axis in m/s². Lying face
                // down, gravity reads about -9.8 there, and the test below passes only for
                // readings strictly between -10 and -9. For example, -9.6 fires, while -8.7
                // (tilted) and -10.3 (shaken) do not.
                zValue = event.values[2];
                /**
                 * detect Face down to trigger actions
                 */
                if (!(zValue > 9 && zValue < 10) && zValue > -10 && zValue < -9) {
                    // actionTriggered is set here and cleared in onResume, so one action fires
                    // each time the user comes back.
                    if (!actionTriggered) {
                        // The flag is set before the action runs. If the action throws, the catch
                        // below swallows the error and no further action fires until the next
                        // onResume.
                        actionTriggered = true;
                        // The three checks test the same value, so at most one action runs per
                        // trigger.
                        if (selectedPosition == 1) { //Launch App Now
                            // The package to launch is stored under "Package_Name". If that key is
                            // unset, null is passed on to FileUtils.launchApp.
                            String packageName = preferences.getString("Package_Name", null);
                            FileUtils.launchApp(getApplicationContext(), getPackageManager(), packageName);
                        }
                        if (selectedPosition == 2) { // Display Specific Website
                            // The address is stored under "URL_Name" and opened through an
                            // ACTION_VIEW intent with whatever app handles it.
                            urlName = preferences.getString("URL_Name", null);
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlName));
                            startActivity(intent);
                        }
                        if (selectedPosition == 0) { //go back to Home Screen
                            Intent startMain = new Intent(Intent.ACTION_MAIN);
                            startMain.addCategory(Intent.CATEGORY_HOME);
                            // The home activity is started in a new task because it is not part of
                            // this app's task.
                            startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(startMain);
                        }
                    }

                }

            } catch (Exception e) {
            }

        }
    };

    @Override
    protected void onStop() {
        try {
            if (sensorManager != null) {
                // Stops accelerometer readings while the activity is not visible. onResume
                // registers the listener again.
                sensorManager.unregisterListener(sensorListener);
            }
        } catch (Exception e) {
        }
        // The telephony service was obtained in onCreate, and this check gates the whole delayed
        // lock check.
        if (telephonyManager != null) {
            // Checks one second later whether the app has left the foreground or the screen went off

            final Timer timer = new Timer();
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    try {
                        // During a call, or when another package is in the foreground, this screen
                        // and the settings screens are closed and lockApp is called with false.
                        if (AppUtils.isCallActive(telephonyManager) || !AppUtils.getForegroundPackage(getApplicationContext()).equals(getPackageName())) {
                            finish();
                            try {
                                if (SettingActivity.instance != null)
                                    SettingActivity.instance.finish();
                                if (AdvancedSettings.instance != null)
                                    AdvancedSettings.instance.finish();
                                // InitialActivity.instance is not null-checked. A null value
                                // throws into the inner catch, which still lets lockApp run below.
                                InitialActivity.instance.finish();
                            } catch (Exception e) {
                            }
                            AppUtils.lockApp(ChangeIconActivity.this, false);
                        }
                        // This check is independent of the first branch, so both can run in one
                        // pass. A screen that is off leads to lockApp with true.
                        if (!AppUtils.isScreenOn(powerManager)) {
                            try {
                                if (SettingActivity.instance != null)
                                    SettingActivity.instance.finish();
                                if (AdvancedSettings.instance != null)
                                    AdvancedSettings.instance.finish();
                                InitialActivity.instance.finish();
                            } catch (Exception e) {
                            }
                            AppUtils.lockApp(ChangeIconActivity.this, true);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Reached even after an exception, because the catch above only prints the
                    // error and does not rethrow.
                    timer.cancel();
                }
            };
            // A new Timer is created on each onStop. The task runs once, after 1000 ms, on the
            // timer's own thread, not the UI thread, and then ends that thread.
            timer.schedule(timerTask, 1000);
        }
        super.onStop();
    }
}
