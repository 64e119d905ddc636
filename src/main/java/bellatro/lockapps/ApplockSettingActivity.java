/*
 * Settings screen for the app lock. It loads stored preferences into switches and labels, writes
 * each change back at once through one shared editor, and opens child screens, the pattern setup
 * and the system accessibility settings. Freezing the lock schedules a wake-up alarm and
 * broadcasts a stop; re-enabling cancels that alarm and, when accessibility is off, restarts the
 * lock service. An accelerometer listener is registered only when the face-down preference is on,
 * and it runs a chosen action once per face-down turn. Flags set before leaving the screen tell
 * onPause, onStart and a one-second timer in onStop whether the exit went to a child screen or to
 * accessibility settings, or should lock the app.
 */
package bellatro.lockapps;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.swipebacklayout.SwipeBackActivity;
import com.swipebacklayout.SwipeBackLayout;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import bellatro.lockapps.lockpattern.LockPatternActivity;

import vault.goldclock.FileUtils;
import vault.goldclock.InitialActivity;
import vault.goldclock.R;
import vault.goldclock.SettingActivity;

/**
 * Serves as the shared click listener for the rows registered in onCreate; the freeze and re-lock
 * rows use their own anonymous listeners.
 */
public class ApplockSettingActivity extends SwipeBackActivity implements View.OnClickListener {
    /**
     * Public and static, so other classes can reach the most recently created screen without
     * holding a reference; it is assigned in onCreate.
     */
    public static ApplockSettingActivity instance;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    /**
     * launchingActivity is set before opening a child screen and read in onPause.
     * returningFromAccessibility is set before opening the system accessibility settings and read
     * in onStart and by the stop timer. onResume clears both, and onStart refreshes
     * accessibilityEnabled.
     */
    boolean accessibilityEnabled, launchingActivity, returningFromAccessibility;
    TextView patternBadge, patternView, fakeCoverBadge, intruderBadge, freezeTimeView, necessaryView, immediatelyView, accessibilityView;
    SwitchCompat vibSwitch, lockNewSwitch, soundSwitch;
    PowerManager powerManager;
    TelephonyManager telephonyManager;
    SensorManager sensorManager;
    Sensor sensor;
    /**
     * Latch that lets one face-down turn trigger the action only once. The listener sets it, and
     * only onResume clears it.
     */
    boolean sensorFired;
    /**
     * Taken from the selectedPos preference when face-down is on: 0 goes home, 1 launches the
     * stored package, 2 opens the stored URL, and any other value does nothing.
     */
    public int faceDownAction;
    String urlValue;
    private SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            try {
                // values[2] is acceleration along the axis out of the screen, in m/s². A device
                // lying still reads about +9.8 face up and about -9.8 face down, so each band
                // matches one flat orientation. For example, z = -9.7 runs the action, while z =
                // -8 (tilted) or +9.7 (face up) does nothing.
                float z = event.values[2];

                if (z > 9 && z < 10) {

                } else if (z > -10 && z < -9) {
                    // Device turned face down
                    if (!sensorFired) {
                        // Set before launching, so the steady stream of further face-down readings
                        // does not relaunch. It stays set even if the launch below throws and the
                        // exception is swallowed.
                        sensorFired = true;

                        if (faceDownAction == 1) {
                            // The target package comes from the Package_Name preference; no check
                            // for a missing value happens here.
                            String Pkg_Name = prefs.getString("Package_Name", null);
                            FileUtils.launchApp(getApplicationContext(), getPackageManager(), Pkg_Name);
                        }
                        if (faceDownAction == 2) {
                            // The URL is read from the URL_Name preference on each trigger and
                            // kept in urlValue.
                            urlValue = prefs.getString("URL_Name", null);
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlValue));
                            startActivity(intent);
                        }
                        if (faceDownAction == 0) {

                            // A HOME intent sends the user to the launcher. NEW_TASK starts it
                            // outside this activity's task.
                            Intent startMain = new Intent(Intent.ACTION_MAIN);
                            startMain.addCategory(Intent.CATEGORY_HOME);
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
     * Request code 114 is the value onActivityResult checks to mark the pattern as set; the
     * toolbar colour goes along as the colorCode extra.
     */
    private void startPatternSetup() {
        Intent intent = new Intent(LockPatternActivity.ACTION_CREATE_PATTERN, null, getApplicationContext(), LockPatternActivity.class);
        intent.putExtra("colorCode", getResources().getColor(R.color.toolbar_color));
        startActivityForResult(intent, 114);

    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void showFreezeDialog() {
        AlertDialog.Builder builder;
        // Labels and durations are parallel arrays: index i of one matches index i of the other,
        // and index 0 means re-enable rather than a duration.
        final CharSequence[] sequences = {"Enable App Lock", "Disable for 1 hour", "Disable for 3 hour", "Disable for 6 hour", "Disable for 9 hour", "Disable for 12 hour"};
        // Milliseconds per choice. For example, 3 * 60 * 60 * 1000 = 10,800,000 ms is three hours.
        final long[] durations = {0, 1 * 60 * 60 * 1000, 3 * 60 * 60 * 1000, 6 * 60 * 60 * 1000, 9 * 60 * 60 * 1000, 12 * 60 * 60 * 1000};

        // Lollipop and later get the light material alert theme; older versions use the default
        // dialog theme, which is why the method carries the target-API annotation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(this);
        }
        builder.setTitle("Set Time");
        builder.setItems(sequences, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {

                    case 0:
                        // Same component and request code 1 as in freezeUntil, so getBroadcast
                        // returns the pending intent matching the scheduled alarm. It is cancelled
                        // both as an intent and at the alarm manager, which removes the pending
                        // unfreeze.
                        Intent intent = new Intent(getApplicationContext(), AlarmReciever.class);
                        PendingIntent sender = PendingIntent.getBroadcast(
                                getApplicationContext(), 1, intent,
                                PendingIntent.FLAG_UPDATE_CURRENT);

                        sender.cancel();
                        AlarmManager am = (AlarmManager) getApplicationContext()
                                .getSystemService(Activity.ALARM_SERVICE);
                        am.cancel(sender);

                        freezeTimeView.setText("App Lock Enabled");
                        // startApplock and isFrozen are always written as a pair, so the two flags
                        // stay opposite.
                        prefsEditor.putBoolean("startApplock", true);
                        prefsEditor.putBoolean("isFrozen", false);
                        prefsEditor.commit();
                        // With accessibility on, the service and the start broadcast are skipped
                        // here. onStart sends ACTION_STOP_SERVICE when accessibility is enabled.
                        if (!accessibilityEnabled) {
                            startService(new Intent(getApplicationContext(), BellaTroService.class));
                            sendBroadcast(new Intent(AppUtils.ACTION_START_LOCK));
                        }

                        break;
                    default:
                        // Example: picking "Disable for 3 hour" gives which = 2, so
                        // freezeUntil(now + 10,800,000). If chosen at 2:00 PM, the label reads
                        // "Disabled until 05:00 PM".
                        freezeUntil(System.currentTimeMillis() + durations[which]);

                        prefsEditor.putBoolean("startApplock", false);
                        prefsEditor.putBoolean("isFrozen", true);
                        prefsEditor.commit();
                        // The stop broadcast goes out whether or not accessibility is on, unlike
                        // the restart in case 0.
                        sendBroadcast(new Intent(AppUtils.ACTION_STOP_SERVICE));
                        break;
                }

            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Writes the immediately preference, which onCreate reads with a default of true.
     */
    private void showRelockDialog() {
        AlertDialog.Builder builder;
        final CharSequence[] sequences = {"Immediately", "After screen turns off"};

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(this);
        }
        builder.setTitle("Re-Lock App");
        builder.setItems(sequences, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {

                    case 0:
                        // Each choice also updates the label at once, so the screen matches
                        // without a reload.
                        prefsEditor.putBoolean("immediately", true);
                        immediatelyView.setText("Immediately");
                        break;

                    case 1:
                        prefsEditor.putBoolean("immediately", false);
                        immediatelyView.setText("After screen turns off");

                    default:
                        break;
                }
                // Runs after any choice, so whichever value was put is saved.
                prefsEditor.commit();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void showAccessibilityDialog() {
        // Reuses the exit_dialog layout with new text. rlExit confirms and opens accessibility
        // settings, and rlCancel only closes the dialog.
        final Dialog dialog = new Dialog(ApplockSettingActivity.this, R.style.CustomDialogTheme);
        View layoutView = getLayoutInflater().inflate(R.layout.exit_dialog, null);
        dialog.setContentView(layoutView);

        TextView tvText = (TextView) layoutView.findViewById(R.id.tv_dialogText);
        tvText.setTypeface(FileUtils.typeface);

        // The context-taking setTextAppearance is used below Marshmallow, and the newer
        // single-argument form from Marshmallow on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            tvText.setTextAppearance(getApplicationContext(), android.R.style.TextAppearance_Medium);
        } else {
            tvText.setTextAppearance(android.R.style.TextAppearance_Small);
        }
        // The colour is set after the text appearance, because the appearance style carries its
        // own text colour and would otherwise replace it.
        tvText.setTextColor(getResources().getColor(R.color.text_black));


        tvText.setText("Disable accessibility service for app lock? It may cause less speedy app lock engine and increase battery usage.");

        layoutView.findViewById(R.id.rlExit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marks the exit as a trip to system settings, so the stop timer does not lock the
                // app and onStart reacts to the new accessibility state on return.
                returningFromAccessibility = true;
                startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
                dialog.dismiss();
            }
        });
        layoutView.findViewById(R.id.rlCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void showDisclosureDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(ApplockSettingActivity.this, R.style.MyAlertDialogStyle);

        builder.setTitle("Disclosure");
        builder.setMessage("Our app lock uses accessibility service to provide you power saving mode. Applock uses this service only to remind users with disabilities to unlock apps. We promise that we do not use or track any other information from accessibility.");
        builder.setPositiveButton("Accept", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Accepting hides the "new" badge for good by storing tvNewAccess as false. It is
                // checked only while visible, to avoid repeated writes.
                if (necessaryView.getVisibility() == View.VISIBLE) {
                    necessaryView.setVisibility(View.GONE);
                    prefsEditor.putBoolean("tvNewAccess", false);
                    prefsEditor.commit();
                }
                // The flag is set before the settings screen starts, so it is already true when
                // onStop's timer checks it.
                returningFromAccessibility = true;
                startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
                startService(new Intent(getApplicationContext(), Temporary_view_Service.class));
            }
        });
        builder.setNegativeButton("Reject", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * All preference-backed widgets are filled here before their listeners are attached. The
     * face-down sensor is registered last, and only when that option is on.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_applock_settings);

        getSwipeBackLayout().setEdgeTrackingEnabled(SwipeBackLayout.EDGE_LEFT);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Overwritten by each new instance.
        instance = this;

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefsEditor = prefs.edit();
        patternView = (TextView) findViewById(R.id.tvPattern);
        // isPatternSet is written true only by a successful result in onActivityResult.
        if (prefs.getBoolean("isPatternSet", false)) {
            patternView.setText("Change Backup Pattern");
        }

        findViewById(R.id.rl_lock_themes).setOnClickListener(this);
        findViewById(R.id.rl_background).setOnClickListener(this);
        findViewById(R.id.rlSound).setOnClickListener(this);
        findViewById(R.id.rlVib).setOnClickListener(this);
        findViewById(R.id.flKeypad).setOnClickListener(this);
        findViewById(R.id.rl_pattern).setOnClickListener(this);
        findViewById(R.id.rl_intruder).setOnClickListener(this);
        findViewById(R.id.rl_fakecover).setOnClickListener(this);
        findViewById(R.id.rlLockNew).setOnClickListener(this);
        findViewById(R.id.rlAccess).setOnClickListener(this);

        freezeTimeView = (TextView) findViewById(R.id.tvFreezeTime);
        immediatelyView = (TextView) findViewById(R.id.tvImmediately);
        fakeCoverBadge = (TextView) findViewById(R.id.tvNewFakeCover);
        intruderBadge = (TextView) findViewById(R.id.tvNewIntruder);
        patternBadge = (TextView) findViewById(R.id.tvNewPtn);
        // Each tvNew* flag defaults to true, so a badge shows until its row is first tapped.
        patternBadge.setVisibility(prefs.getBoolean("tvNewPtn", true) ? View.VISIBLE : View.GONE);
        necessaryView = (TextView) findViewById(R.id.tvNecessary);
        necessaryView.setVisibility(prefs.getBoolean("tvNewAccess", true) ? View.VISIBLE : View.GONE);
        accessibilityView = (TextView) findViewById(R.id.tvAccessibility);
        // accessibilityEnabled is still false at this point. onStart, which runs right after
        // onCreate, sets the real state and rewrites this text.
        accessibilityView.setText(accessibilityEnabled ? "Enabled" : "Decrease battery usage by 50% and enable improved lock engine");

        fakeCoverBadge.setVisibility(prefs.getBoolean("tvNewFakeCover", true) ? View.VISIBLE : View.GONE);
        intruderBadge.setVisibility(prefs.getBoolean("tvNewIntruder", true) ? View.VISIBLE : View.GONE);

        // frozenTime is the formatted string stored by freezeUntil; an empty default gives just
        // "Disabled until ".
        if (prefs.getBoolean("isFrozen", false)) {
            freezeTimeView.setText("Disabled until " + prefs.getString("frozenTime", ""));
        }
        immediatelyView.setText(prefs.getBoolean("immediately", true) ? "Immediately" : "After screen turns off");

        immediatelyView.setTypeface(FileUtils.typeface);
        freezeTimeView.setTypeface(FileUtils.typeface);

        // Defaults: vibration off, sound on.
        vibSwitch = (SwitchCompat) findViewById(R.id.vib_btn);
        vibSwitch.setChecked(prefs.getBoolean("vib_flag_app", false));
        soundSwitch = (SwitchCompat) findViewById(R.id.sound_btn);
        soundSwitch.setChecked(prefs.getBoolean("sound_flag_app", true));

        // Listeners are attached after setChecked, so restoring the saved state does not trigger a
        // preference write.
        soundSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefsEditor.putBoolean("sound_flag_app", isChecked);
                prefsEditor.commit();
            }
        });
        vibSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefsEditor.putBoolean("vib_flag_app", isChecked);
                prefsEditor.commit();
            }
        });
        ((TextView) findViewById(R.id.textView64)).setTypeface(FileUtils.typeface);
        ((TextView) findViewById(R.id.textView14)).setTypeface(FileUtils.typeface);

        ((TextView) findViewById(R.id.textView4)).setTypeface(FileUtils.typeface);
        ((TextView) findViewById(R.id.textView5)).setTypeface(FileUtils.typeface);
        ((TextView) findViewById(R.id.tvFreeze)).setTypeface(FileUtils.typeface);
        ((TextView) findViewById(R.id.tvRelock)).setTypeface(FileUtils.typeface);
        ((TextView) findViewById(R.id.tvLockNew)).setTypeface(FileUtils.typeface);
        ((TextView) findViewById(R.id.tvLockNew1)).setTypeface(FileUtils.typeface);
        ((TextView) findViewById(R.id.tvAccessibility)).setTypeface(FileUtils.typeface);

        lockNewSwitch = (SwitchCompat) findViewById(R.id.lock_new_btn);
        // instaLock defaults to off; like the switches above, its listener is attached only after
        // the saved state is set.
        lockNewSwitch.setChecked(prefs.getBoolean("instaLock", false));
        lockNewSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefsEditor.putBoolean("instaLock", isChecked);
                prefsEditor.commit();
            }
        });

        // The freeze and re-lock rows use their own listeners rather than the shared onClick
        // switch.
        findViewById(R.id.rlFreeze).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                showFreezeDialog();
            }
        });

        findViewById(R.id.rlRelock).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showRelockDialog();
            }
        });
        // Any failure, such as a device with no accelerometer making get(0) throw, is swallowed,
        // and the listener is then not registered.
        try {
            if (prefs.getBoolean("faceDown", false)) {
                faceDownAction = prefs.getInt("selectedPos", 0);
                sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
                // Uses the first accelerometer the sensor manager lists.
                sensor = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
                sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
        }catch (Exception e){

        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the pattern request is handled. Any result other than RESULT_OK, including a
        // cancel, shows "Unsuccessful". super is called in every case.
        if (requestCode == 114) {
            if (resultCode == Activity.RESULT_OK) {

                prefsEditor.putBoolean("isPatternSet", true);
                prefsEditor.commit();
                patternView.setText("Change Backup Pattern");
                Toast.makeText(getApplicationContext(), "Pattern has been Set", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getApplicationContext(), "Unsuccessful", Toast.LENGTH_LONG).show();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {

        // Rows that open another screen set launchingActivity first, so onPause skips the exit
        // animation, and then apply the enter animation.
        switch (v.getId()) {
            case R.id.rl_pattern:
                // Tapping a row with a "new" badge hides it and stores the flag as false, so it
                // stays hidden on later visits.
                if (patternBadge.getVisibility() == View.VISIBLE) {
                    patternBadge.setVisibility(View.GONE);
                    prefsEditor.putBoolean("tvNewPtn", false);
                    prefsEditor.commit();
                }
                startPatternSetup();
                break;

            case R.id.rl_lock_themes:
                launchingActivity = true;
                startActivity(new Intent(getApplicationContext(), ApplockThemesActivity.class));
                overridePendingTransition(R.anim.activity_enter_animation, android.R.anim.fade_out);
                break;

            case R.id.rl_background:
                launchingActivity = true;
                startActivity(new Intent(getApplicationContext(), ApplockBackgroundsActivity.class));
                overridePendingTransition(R.anim.activity_enter_animation, android.R.anim.fade_out);
                break;

            case R.id.rl_intruder:
                launchingActivity = true;
                startActivity(new Intent(getApplicationContext(), AppIntruderActivity.class));
                if (intruderBadge.getVisibility() == View.VISIBLE) {
                    intruderBadge.setVisibility(View.GONE);
                    prefsEditor.putBoolean("tvNewIntruder", false);
                    prefsEditor.commit();
                }
                overridePendingTransition(R.anim.activity_enter_animation, android.R.anim.fade_out);
                break;

            case R.id.rl_fakecover:
                launchingActivity = true;
                startActivity(new Intent(getApplicationContext(), DisguiseActivity.class));
                if (fakeCoverBadge.getVisibility() == View.VISIBLE) {
                    fakeCoverBadge.setVisibility(View.GONE);
                    prefsEditor.putBoolean("tvNewFakeCover", false);
                    prefsEditor.commit();
                }
                overridePendingTransition(R.anim.activity_enter_animation, android.R.anim.fade_out);
                break;

            case R.id.rlSound:
                // Toggling the switch fires its change listener, which saves the preference.
                // Tapping the row and tapping the switch share one save path.
                soundSwitch.setChecked(!soundSwitch.isChecked());
                break;

            case R.id.rlVib:
                vibSwitch.setChecked(!vibSwitch.isChecked());
                break;

            case R.id.flKeypad:
                launchingActivity = true;
                // The view's tag is passed on unchanged as the tag extra; the cast fails if the
                // tag is not a String.
                String tag = (String) v.getTag();
                Intent intent = new Intent(getApplicationContext(), SoundsListActivity.class);
                intent.putExtra("tag", tag);
                startActivity(intent);
                overridePendingTransition(R.anim.activity_enter_animation, android.R.anim.fade_out);
                break;
            case R.id.rlAccess:
                // When accessibility is off, the disclosure is shown before the settings open;
                // when it is on, the dialog offering to turn it off is shown.
                if (!accessibilityEnabled) {
                    showDisclosureDialog();
                } else {
                    showAccessibilityDialog();
                }
                break;
            case R.id.rlLockNew:
                lockNewSwitch.setChecked(!lockNewSwitch.isChecked());
                break;
        }
    }

    /**
     * Schedules the one unfreeze alarm and shows and stores the end time. A later call replaces
     * the earlier alarm, because it uses the same intent and request code 1.
     */
    public void freezeUntil(long time) {

        Intent intent = new Intent(getApplicationContext(), AlarmReciever.class);
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                getApplicationContext(), 1, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        // RTC_WAKEUP takes wall-clock milliseconds and wakes the device when the time comes.
        alarmManager.set(AlarmManager.RTC_WAKEUP, time, pendingIntent);
        // 12-hour clock with AM/PM marker in the default locale. Only hour and minute are kept, so
        // a freeze that crosses midnight shows no day.
        String s = (new SimpleDateFormat("hh:mm aa")).format(new Date(time));
        freezeTimeView.setText("Disabled until " + s);
        prefsEditor.putString("frozenTime", s);
        prefsEditor.commit();
    }

    /**
     * The toolbar's up arrow acts like the back button; the item is still passed to super
     * afterwards.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        // Returning to this screen clears both exit flags, so a later stop is judged afresh.
        returningFromAccessibility = false;
        launchingActivity = false;
        // Face down acts again once the screen is back.
        sensorFired = false;
        // Re-registers the listener that onStop removed. sensorManager is non-null only when
        // onCreate got past the face-down check.
        try {
            if (sensorManager != null) {
                sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
        } catch (Exception e) {
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        // A plain exit plays the exit animation; the transition was already set when a child
        // screen was opened.
        if (!launchingActivity) {
            overridePendingTransition(0, R.anim.activity_exit_anim);
        }
        super.onPause();
    }

    @Override
    protected void onStart() {
        // Rechecked on every start, since the user may have changed it in system settings while
        // away; the result is stored as isAccess.
        accessibilityEnabled = FileUtils.isAccessibilityServiceEnabled(getApplicationContext());
        accessibilityView.setText(accessibilityEnabled ? "Enabled" : "Decrease battery usage by 50% and enable improved lock engine");
        prefsEditor.putBoolean("isAccess", accessibilityEnabled);
        prefsEditor.commit();
        if (returningFromAccessibility) {
            returningFromAccessibility = false;
            // This stop is sent only on return from the settings screen this activity opened, not
            // on every start.
            if (accessibilityEnabled) {
                sendBroadcast(new Intent(AppUtils.ACTION_STOP_SERVICE));
            }
        }
        super.onStart();
    }

    @Override
    protected void onStop() {
        // Stops sensor updates while the screen is not visible; onResume registers the listener
        // again.
        try {
            if (sensorManager != null) {
                sensorManager.unregisterListener(sensorListener);
            }
        } catch (Exception e) {
        }
        if (telephonyManager != null) {
            // The checks run one second after the stop, so they see the foreground app and screen
            // state after the transition rather than during it.
            final Timer timer = new Timer();
            final TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    try {

                        // Locks if a call is active or another app is now in front, unless the
                        // user left for accessibility settings. It passes false to lockApp.
                        if (AppUtils.isCallActive(telephonyManager) || !AppUtils.getForegroundPackage(getApplicationContext()).equals(getPackageName())) {
                            if (!returningFromAccessibility) {
                                try{
                                    if (ListApplicationActivity.instance != null) {
                                        // The other screens are finished first, so none of them
                                        // stays open behind the lock. Each is null-checked, and
                                        // any failure is ignored so the lock still happens.
                                        ListApplicationActivity.instance.finish();
                                    }
                                    if (InitialActivity.instance != null) {
                                        InitialActivity.instance.finish();
                                    }
                                    if (SettingActivity.instance != null) {
                                        SettingActivity.instance.finish();
                                    }
                                } catch (Exception e){

                                }
                                AppUtils.lockApp(ApplockSettingActivity.this, false);
                            }
                        }
                        // Screen-off is checked on its own, even after the first lock. If the user
                        // left and the screen is also off, lockApp runs twice: first with false,
                        // then with true.
                        if (!AppUtils.isScreenOn(powerManager)) {
                            try {
                                if (ListApplicationActivity.instance != null) {
                                    ListApplicationActivity.instance.finish();
                                }
                                if (InitialActivity.instance != null) {
                                    InitialActivity.instance.finish();
                                }
                                if (SettingActivity.instance != null) {
                                    SettingActivity.instance.finish();
                                }
                            } catch (Exception e) {

                            }
                            AppUtils.lockApp(ApplockSettingActivity.this, true);
                        }
                    } catch (Exception e) {
                        // An exception in either check is printed, and the timer is still
                        // cancelled below.
                        e.printStackTrace();
                    }
                    timer.cancel();
                }
            };
            // A new Timer is created on every stop, and the task runs on that timer's thread
            // rather than the main thread; the task cancels the timer, which ends its thread.
            timer.schedule(task, 1000);
        }
        super.onStop();
    }

}
