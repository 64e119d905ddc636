/*
 * Shows a trial screen for a fingerprint-style lock cover: a scan line animates over a finger
 * image, a demo button flashes a hint image, and a tap followed by a held press on the finger
 * opens a dialog whose OK finishes the screen with RESULT_OK. When the "faceDown" preference is
 * on, an accelerometer listener registered in onCreate leaves for a configured app, URL or the
 * home screen once the device lies face down. onResume clears that one-shot flag and registers the
 * listener, and onStop unregisters it. onStop also schedules a one-second check that can finish
 * this and several other screens and call AppUtils.lockApp.
 */
package bellatro.lockapps;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.swipebacklayout.SwipeBackActivity;
import com.swipebacklayout.SwipeBackLayout;

import java.util.Timer;
import java.util.TimerTask;

import vault.goldclock.FileUtils;
import vault.goldclock.InitialActivity;
import vault.goldclock.R;
import vault.goldclock.SettingActivity;

public class DisguiseFPTrailActivity extends SwipeBackActivity {

    /**
     * Set only in onCreate when face-down mode is on; a value other than 0, 1 or 2 makes a
     * face-down event do nothing except set sensorTriggered.
     */
    public int faceDownAction;
    boolean sensorTriggered;
    SensorManager sensorManager;
    android.hardware.Sensor sensor;
    SharedPreferences prefs;
    String targetUrl;

    ImageView fingerDemoImage;

    /**
     * True from the release of a first tap until the next press is resolved; the touch handler
     * uses it to tell a first tap from the follow-up press.
     */
    boolean pendingTap = false;
    boolean longPressed;

    /**
     * lastUpTime is 0 until the first release, so the first press is always more than 500 ms after
     * it and starts a fresh gesture.
     */
    long lastUpTime;
    long downTimestamp = 0;
    long pressStartTime;
    PowerManager powerManager;
    TelephonyManager telephonyManager;
    Animation scanLineAnimation;

    private SensorEventListener sensorListener = new SensorEventListener() {

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            // Failures such as a missing package or no activity for the URL are swallowed, and
            // sensorTriggered stays true, so nothing is retried until the next onResume.
            try {
                // values[2] is acceleration along the axis out of the screen in m/s²; gravity puts
                // it near +9.8 face up and near -9.8 face down, so only the -10 to -9 band counts
                // as face down.
                if (event.values[2] > 9.0f && event.values[2] < 10.0f) {
                } else if (event.values[2] > -10.0f && event.values[2] < -9.0f) {
                    // Device turned face down: leave for the configured disguise target once
                    if (sensorTriggered == false) {
                        // Set before acting and cleared in onResume, so each visit leaves at
                        // most once even if the launch below throws.
                        sensorTriggered = true;
                        // faceDownAction comes from "selectedPos": 1 opens a stored package, 2 a
                        // stored URL, 0 the home screen.
                        if (faceDownAction == 1) {
                            // Read at each trigger rather than in onCreate, so the stored target
                            // in effect at that moment is used.
                            String pkgName = prefs.getString("Package_Name", null);
                            FileUtils.launchApp(getApplicationContext(), getPackageManager(), pkgName);

                        }
                        if (faceDownAction == 2) {
                            targetUrl = prefs.getString("URL_Name", null);
                            Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(targetUrl));
                            startActivity(myIntent);

                        }

                        if (faceDownAction == 0) {
                            Intent startMain = new Intent(Intent.ACTION_MAIN);
                            startMain.addCategory(Intent.CATEGORY_HOME);
                            // NEW_TASK starts the launcher as its own task rather than on this
                            // screen's back stack.
                            startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(startMain);


                        }
                    }
                }

            } catch (Exception e) {

            }

        }
    };

    /**
     * OK returns RESULT_OK to the starting activity and finishes; Cancel only dismisses, so the
     * gesture can be tried again.
     */
    private void showConfirmDialog() {
        final Dialog dialog = new Dialog(this, R.style.CustomDialogTheme);
        View dialogView = getLayoutInflater().inflate(R.layout.whitebg_dialog, null);
        TextView tvOk = (TextView) dialogView.findViewById(R.id.tvOk);
        TextView tvCancel = (TextView) dialogView.findViewById(R.id.tvCancel);
        tvOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                setResult(Activity.RESULT_OK);
                finish();
            }
        });
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.setContentView(dialogView);
        dialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.applock_fingprint_cover_trial);

        // Only swipes starting from the left edge are tracked for swipe-back.
        getSwipeBackLayout().setEdgeTrackingEnabled(SwipeBackLayout.EDGE_LEFT);
        Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.setNavigationIcon(this.getResources().getDrawable(R.drawable.back_golden));
        this.setSupportActionBar(toolbar);
        if (Build.VERSION.SDK_INT >= 21) {
            // setStatusBarColor needs FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS to take effect.
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            this.getWindow().setStatusBarColor(Color.BLACK);
        }

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        fingerDemoImage = (ImageView) findViewById(R.id.ivFingerDemo);

        // fadeIn runs from 0 to 400 ms and fadeOut, offset by 400, from 400 to 800 ms, so the set
        // flashes the hint once over 800 ms.
        final Animation fadeIn = new AlphaAnimation(0.0f, 1.0f);
        fadeIn.setDuration(400);

        final Animation fadeOut = new AlphaAnimation(1.0f, 0.0f);
        fadeOut.setStartOffset(400);
        fadeOut.setDuration(400);


        // false lets each child keep its own interpolator instead of sharing the set's.
        final AnimationSet animation = new AnimationSet(false);
        animation.addAnimation(fadeIn);
        animation.addAnimation(fadeOut);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // After the view animation, property animators keep alpha at 1 for 500 ms, then
                // wait 500 ms and fade to 0 over 1000 ms, about 2.8 s per click in all.
                fingerDemoImage.animate().alpha(1.0f).setDuration(500).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        fingerDemoImage.animate().alpha(0.0f).setDuration(1000).setStartDelay(500).start();

                    }
                }).start();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        findViewById(R.id.button2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fingerDemoImage.setVisibility(View.VISIBLE);
                // Resets alpha because the previous run's property animation left it at 0; the
                // view animation's alpha multiplies with this value, so without the reset the
                // flash would stay invisible.
                fingerDemoImage.setAlpha(1.0f);
                fingerDemoImage.startAnimation(animation);
            }
        });

        try {

            // Without face-down mode, sensorManager stays null and onResume and onStop skip the
            // sensor. With no accelerometer listed, get(0) throws before registration and the
            // catch swallows it.
            if (prefs.getBoolean("faceDown", false)) {
                faceDownAction = prefs.getInt("selectedPos", 0);
                // Get an instance of the SensorManager
                sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
                sensor = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
                sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);

            }
        } catch (Exception e) {

        }

        ImageView finger = (ImageView) findViewById(R.id.ivFingerSimulator);
        ImageView scanLine = (ImageView) findViewById(R.id.iv_scan_line);

        scanLineAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fingerscanning_line);
        scanLine.startAnimation(scanLineAnimation);

        // A tap followed within 500 ms by a press held for 500 ms opens the confirm dialog
        finger.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, final MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    downTimestamp = System.currentTimeMillis();
                    pressStartTime = downTimestamp;

                    // Example: release at t=1000 and press at t=1300 gives a gap of 300, so
                    // pendingTap stays true; a press at t=1600 gives 600, so the gesture restarts
                    // and this press counts as a new first tap.
                    if ((downTimestamp - lastUpTime) > 500) {
                        pendingTap = false;
                    }

                    // Follow-up press: the dialog check runs 500 ms later on the main thread's
                    // Handler, and the event is consumed here.
                    if (pendingTap) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Still held: no ACTION_UP since the latest ACTION_DOWN.
                                if (lastUpTime <= downTimestamp) {
                                    showConfirmDialog();
                                }

                            }
                        }, 500);
                        return true;
                    }

                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Recorded before the branches so a pending 500 ms check sees this release and
                    // skips the dialog.
                    lastUpTime = System.currentTimeMillis();

                    if (pendingTap) {
                        // A follow-up press held 1000 ms or more sets longPressed, though by then
                        // the 500 ms check has already opened the dialog; either way pendingTap
                        // clears, so the next tap starts a new gesture.
                        if ((System.currentTimeMillis() - downTimestamp) >= 1000) {

                            longPressed = true;
                            pendingTap = false;
                        } else {
                            pendingTap = false;
                        }


                    } else {
                        // A release with no pending tap is a first tap, so it arms pendingTap for
                        // the next press.
                        longPressed = false;
                        pendingTap = true;
                    }
                }
                // Consuming every event, including ACTION_DOWN, keeps the rest of the touch stream
                // coming to this listener.
                return true;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The toolbar's up arrow behaves like Back; the call still falls through to super.
        if (itemId == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Applies the exit animation to the transition away from this screen; 0 leaves the
        // incoming screen unanimated.
        overridePendingTransition(0, R.anim.activity_exit_anim);
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Re-arms the face-down action so it can fire once more on this visit.
        sensorTriggered = false;
        try {
            if (sensorManager != null) {
                // Restores the listener that onStop removes.
                sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);

            }
        } catch (Exception e) {

        }
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {

        try {
            if (sensorManager != null) {

                // Stops face-down events while the screen is not visible, so the action cannot
                // fire from the background.
                sensorManager.unregisterListener(sensorListener);

            }
        } catch (Exception e) {

        }

        if (telephonyManager != null) {
            // Checked one second after stopping: a call or another foreground app finishes these
            // screens; a screen that is off finishes them and brings the clock to the front.
            final Timer timer = new Timer();
            // Runs on the Timer's own background thread, not the UI thread.
            TimerTask lockTask = new TimerTask() {
                @Override
                public void run() {
                    try {


                        // The call-or-other-app check and the screen check are independent: when
                        // both hold, the screens are finished twice and lockApp runs first with
                        // false, then with true.
                        if (AppUtils.isCallActive(telephonyManager) || !AppUtils.getForegroundPackage(getApplicationContext()).equals(getPackageName())) {
                            finish();
                            try {
                                // Each shared instance is null-checked since those screens may not
                                // be open; a failure here is swallowed so lockApp still runs.
                                if (ListApplicationActivity.instance != null)
                                    ListApplicationActivity.instance.finish();
                                if (ApplockSettingActivity.instance != null)
                                    ApplockSettingActivity.instance.finish();
                                if (DisguiseActivity.instance != null)
                                    DisguiseActivity.instance.finish();
                                if (SettingActivity.instance != null)
                                    SettingActivity.instance.finish();
                                if (InitialActivity.instance != null)
                                    InitialActivity.instance.finish();
                            } catch (Exception e) {

                            }
                            AppUtils.lockApp(DisguiseFPTrailActivity.this, false);
                        }
                        if (AppUtils.isScreenOn(powerManager)) {

                        } else {

                            try {
                                if (ListApplicationActivity.instance != null)
                                    ListApplicationActivity.instance.finish();
                                if (ApplockSettingActivity.instance != null)
                                    ApplockSettingActivity.instance.finish();
                                if (DisguiseActivity.instance != null)
                                    DisguiseActivity.instance.finish();
                                if (SettingActivity.instance != null)
                                    SettingActivity.instance.finish();
                                if (InitialActivity.instance != null)
                                    InitialActivity.instance.finish();
                            } catch (Exception e) {

                            }
                            AppUtils.lockApp(DisguiseFPTrailActivity.this, true);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Reached even after an exception because the catch sits inside run;
                    // cancelling ends the Timer's thread once this task returns.
                    timer.cancel();
                }
            };
            // Each onStop starts its own Timer for this single delayed check; the task cancels it.
            timer.schedule(lockTask, 1000);
        }


        super.onStop();


    }
}
