/*
 * Shows the stored intruder photos in a swipe-back list and, when the "faceDown" preference is on,
 * watches the accelerometer to run a chosen action when the phone is laid face down. onCreate
 * loads the items from IntruderPhotoManager, reverses them and hands that list to IntruderAdapter,
 * and removeIntruder keeps the list and adapter in step. onResume resets the per-visit flags and
 * re-registers the sensor. onStop unregisters it and schedules a one-second check that may finish
 * other screens and call AppUtils.lockApp. The static instance lets other classes reach the
 * running screen.
 */
package bellatro.lockapps;

import app.adapter.IntruderAdapter;
import app.adapter.IntruderItem;

import android.content.Context;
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
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import intruder.selfie.IntruderPhotoManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;

import vault.goldclock.FileUtils;
import vault.goldclock.InitialActivity;
import vault.goldclock.R;
import vault.goldclock.SettingActivity;

public class AppIntruderActivity extends com.swipebacklayout.SwipeBackActivity {
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private IntruderAdapter adapter;
    /**
     * Reversed in place in onCreate before being passed to the adapter, so list positions and
     * adapter positions match.
     */
    private ArrayList<IntruderItem> intruders;
    LinearLayout emptyView;

    TelephonyManager telephonyManager;
    PowerManager powerManager;

    /**
     * Set to this in onCreate, so other classes can call removeIntruder or updateEmptyView on the
     * live screen.
     */
    public static AppIntruderActivity instance = null;
    /**
     * Read from "selectedPos" only when "faceDown" is on, with a default of 0, the home action.
     */
    public int faceDownAction;
    /**
     * True only on the first onCreate after "isNew" was set. It is passed to the adapter and also
     * decides whether the header is hidden when the list is empty.
     */
    boolean newUser = false;
    public boolean settingOpened;
    String targetUrl;

    public static String storedKey = "mvmamumlmtm";
    SensorManager sensorManager;
    Sensor sensor;
    boolean faceDownTriggered;
    SharedPreferences preferences;

    /**
     * Removes from the list first, then asks the adapter to drop the same position. pos must be a
     * valid index, or ArrayList.remove throws IndexOutOfBoundsException before the adapter is
     * touched.
     */
    public void removeIntruder(int pos) {
        intruders.remove(pos);
        adapter.removeItem(pos);
        updateEmptyView();
    }

    public void updateEmptyView() {
        // A size of 0 shows the empty view, and for a new user the adapter header is hidden as
        // well. Any other size hides the empty view.
        if (intruders.size() < 1) {
            if (newUser) {
                adapter.hideHeader();
            }
            emptyView.setVisibility(View.VISIBLE);
        } else
            emptyView.setVisibility(View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.applock_intruder);
        getSwipeBackLayout().setEdgeTrackingEnabled(com.swipebacklayout.SwipeBackLayout.EDGE_LEFT);
        instance = this;

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor prefEdit = preferences.edit();
        // commit writes synchronously, so "isNew" is already false if the activity is recreated.
        // The new-user path runs once per time the flag is set.
        if (preferences.getBoolean("isNew", false)) {
            newUser = true;
            prefEdit.putBoolean("isNew", false);
            prefEdit.commit();
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        emptyView = (LinearLayout) findViewById(R.id.llDemo);
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        intruders = IntruderPhotoManager.getInstance(getApplicationContext()).getIntruders();
        // Reversal is in place. For example, a list [a, b, c] becomes [c, b, a] before the adapter
        // sees it.
        Collections.reverse(intruders);
        adapter = new IntruderAdapter(getApplicationContext(), intruders, newUser);
        recyclerView.setAdapter(adapter);
        // Runs after the adapter exists, because the empty-list branch may call
        // adapter.hideHeader.
        updateEmptyView();

        try {
            if (preferences.getBoolean("faceDown", false)) {
                faceDownAction = preferences.getInt("selectedPos", 0);
                sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
                // If the device reports no accelerometer, get(0) throws and the empty catch skips
                // registration silently.
                sensor = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
                sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_intruder, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean value=true;
        // settingOpened is set before the settings screen starts, so the onPause that follows
        // skips the exit animation.
        if (item.getItemId() == R.id.action_settings) {
            settingOpened = true;
            startActivity(new Intent(getApplicationContext(), IntruderSettingActivity.class));
            overridePendingTransition(R.anim.activity_enter_animation, android.R.anim.fade_out);
        } else {
            // The home button calls onBackPressed and still falls through to super, whose result
            // is returned.
            if (item.getItemId() == android.R.id.home) {
                onBackPressed();
            }
            value=super.onOptionsItemSelected(item);
        }
        return value;
    }

    @Override
    protected void onPause() {
        if (!settingOpened)
            overridePendingTransition(0, R.anim.activity_exit_anim);
        super.onPause();
    }

    @Override
    protected void onResume() {
        // settingOpened is cleared, so a later pause that does not lead to settings plays the exit
        // animation again.
        settingOpened = false;
        faceDownTriggered = false;
        try {

            // sensorManager is non-null only if "faceDown" was on in onCreate, so turning the
            // preference on later has no effect until the activity is created again.
            if (sensorManager != null)
                sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        } catch (Exception e) {
        }
        super.onResume();
    }

    @Override
    protected void onStop() {
        try {
            // Unregistering here pairs with the registration in onResume, so the listener is off
            // whenever the screen is not visible.
            if (sensorManager != null)
                sensorManager.unregisterListener(sensorListener);
        } catch (Exception e) {
        }

        if (telephonyManager != null) {
            // A second later, close the open screens if a call came in, another app is on top or the screen went off.
            final Timer timer = new Timer();
            // run executes on the Timer's own background thread, not the main thread, one second
            // after onStop.
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    try {
                        // A call or another app in front closes this screen, via lockApp(false).
                        // A screen that is off also brings the clock to the front, via
                        // lockApp(true). If both hold, both run.
                        if (AppUtils.isCallActive(telephonyManager) || !(AppUtils.getForegroundPackage(getApplicationContext()).equals(getPackageName()))) {
                            try {
                                if (SettingActivity.instance != null)
                                    SettingActivity.instance.finish();
                                if (ApplockSettingActivity.instance != null)
                                    ApplockSettingActivity.instance.finish();
                                if (ListApplicationActivity.instance != null)
                                    ListApplicationActivity.instance.finish();
                                if (InitialActivity.instance != null)
                                    InitialActivity.instance.finish();
                            } catch (Exception e) {
                            }
                            AppUtils.lockApp(AppIntruderActivity.this, false);
                        }
                        if (!AppUtils.isScreenOn(powerManager)) {
                            try {
                                if (SettingActivity.instance != null)
                                    SettingActivity.instance.finish();
                                if (ApplockSettingActivity.instance != null)
                                    ApplockSettingActivity.instance.finish();
                                if (ListApplicationActivity.instance != null)
                                    ListApplicationActivity.instance.finish();
                                if (InitialActivity.instance != null)
                                    InitialActivity.instance.finish();
                            } catch (Exception e) {
                            }
                            // Any exception, including from getForegroundPackage, skips the
                            // remaining checks silently.
                            AppUtils.lockApp(AppIntruderActivity.this, true);
                        }
                    } catch (Exception e) {
                    }
                    // Reached even after an exception, because every catch above is empty.
                    // Cancelling ends the Timer's thread after its single run.
                    timer.cancel();
                }

            };
            // A one-shot task: a delay of 1000 ms with no repeat period.
            timer.schedule(timerTask, 1000);

        }
        super.onStop();
    }

    private SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            try {
                // values[2] is the z-axis acceleration in m/s². Lying face down it reads about
                // -9.8 from gravity, so -9.81 passes the range check below, while -8.5 or +9.81
                // (face up) do not.
                float z = event.values[2];
                // Phone lying face down: run the chosen action once.
                if (z > -10 && z < -9) {
                    // The flag is cleared in onResume. Only the first face-down reading per
                    // visit acts, and later ones are ignored.
                    if (!faceDownTriggered) {
                        faceDownTriggered = true;
                        // faceDownAction comes from selectedPos: 0 goes to the home screen, 1
                        // launches the stored package, 2 opens the stored URL. Other values do
                        // nothing.
                        if (faceDownAction == 1) {
                            // null if no package was stored. What launchApp does with null is left
                            // to FileUtils.
                            String AppName = preferences.getString("Package_Name", null);
                            FileUtils.launchApp(getApplicationContext(),
                                    getPackageManager(), AppName);
                        }
                        if (faceDownAction == 2) {
                            // If no URL was stored, Uri.parse(null) throws NullPointerException,
                            // which the outer catch swallows, so nothing opens.
                            targetUrl = preferences.getString("URL_Name", null);
                            Intent open = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(targetUrl));
                            startActivity(open);
                        }
                        if (faceDownAction == 0) {
                            // Starting the home screen sends this app to the background, so onStop
                            // runs next and its timer finds another package in front.
                            Intent h = new Intent(Intent.ACTION_MAIN);
                            h.addCategory(Intent.CATEGORY_HOME);
                            h.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(h);
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
    };
}
