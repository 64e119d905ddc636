/*
 * Drives the lock settings screens and the features they control. Most tests click a row or list
 * item, then check the preference key it writes or the activity or service it starts. Robolectric
 * consumes each started intent when it is read, so the checks go in order. Some tests fake system
 * input through shadows: usage events and screen state for locking on leave, accelerometer
 * readings for face-down, sound pool loads for sound previews, and timed touches for the
 * fingerprint cover. Background work is awaited by polling with short sleeps and main-looper
 * idling.
 */
package bellatro.lockapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.time.Duration;

import app.adapter.BackgroundItem;
import vault.goldclock.ManageSpaceActivity;
import vault.goldclock.R;

@RunWith(RobolectricTestRunner.class)
public class Applock2SettingsTest {
    Application app = RuntimeEnvironment.getApplication();
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Test
    public void lockSettingsRowsSaveTheirChoicesAndOpenTheirScreens() {
        ApplockSettingActivity activity = Robolectric.buildActivity(ApplockSettingActivity.class).setup().get();
        // Each row toggles a single flag. Sound is read with a true default and expected false;
        // vibrate and lock-new are read with false and expected true.
        activity.findViewById(R.id.rlSound).performClick();
        activity.findViewById(R.id.rlVib).performClick();
        activity.findViewById(R.id.rlLockNew).performClick();
        assertFalse(prefs.getBoolean("sound_flag_app", true));
        assertTrue(prefs.getBoolean("vib_flag_app", false));
        assertTrue(prefs.getBoolean("instaLock", false));

        activity.findViewById(R.id.rlRelock).performClick();
        // Item 1 of the relock dialog is expected to clear immediately and set the row's label to
        // the screen-off text.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertFalse(prefs.getBoolean("immediately", true));
        assertEquals("After screen turns off", ((TextView) activity.findViewById(R.id.tvImmediately)).getText().toString());

        // rows and screens are paired by index. getNextStartedActivity removes each intent as it
        // is read, so every pass checks only the activity started by that click.
        int[] rows = {R.id.rl_lock_themes, R.id.rl_background, R.id.flKeypad, R.id.rl_intruder, R.id.rl_fakecover};
        Class<?>[] screens = {ApplockThemesActivity.class, ApplockBackgroundsActivity.class, SoundsListActivity.class,
                AppIntruderActivity.class, DisguiseActivity.class};
        for (int i = 0; i < rows.length; i++) {
            activity.findViewById(rows[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }

        activity.findViewById(R.id.rlAccess).performClick();
        // The positive button's work is posted, so the main looper is idled before the
        // accessibility settings intent and the service start can be seen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals(Temporary_view_Service.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void themePickSavesLayoutPositionAndBackground() throws Exception {
        ApplockThemesActivity activity = Robolectric.buildActivity(ApplockThemesActivity.class).setup().get();
        GridView grid = (GridView) activity.findViewById(R.id.gridView1);
        // Six themes are expected. The Christmas theme is found by its thumbnail path instead of a
        // fixed position, so a change in theme order does not break the test.
        assertEquals(6, grid.getAdapter().getCount());
        int pos = 0;
        while (!((BackgroundItem) grid.getAdapter().getItem(pos)).path.endsWith("b_christmas_thumb.jpg")) pos++;

        grid.performItemClick(null, pos, pos);
        // Saving finishes off the main thread. The test polls up to 200 times, 50 ms apart, and
        // waits only for bgPath; layoutId and themePos are checked after it appears.
        for (int i = 0; i < 200 && !prefs.contains("bgPath"); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(R.layout.lock_themechristmas, prefs.getInt("layoutId", 0));
        assertEquals(pos, prefs.getInt("themePos", -1));
        assertEquals("file:///android_asset/Bgs/christmas0.jpg", prefs.getString("bgPath", ""));
        // A non-empty lock_bg.jpg shows the chosen background was also written as a file, besides
        // the asset path in bgPath.
        assertTrue(new File(app.getFilesDir(), "lock_bg.jpg").length() > 0);
    }

    /** Left for another app, then with the screen off, while no list, settings or clock screen is open. */
    @Test
    public void themesScreenClosesOnLeaveAndLocksOnScreenOffWithNoOtherScreenOpen() throws Exception {
        // Clearing these static instances makes sure no list, settings or clock screen counts as
        // open. Otherwise the themes screen would not be expected to close or lock.
        AppLockJobsTest.resetStatics();
        ListApplicationActivity.instance = null;
        ApplockSettingActivity.instance = null;
        vault.goldclock.InitialActivity.instance = null;
        UsageStatsManager usm = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
        ActivityController<ApplockThemesActivity> left = Robolectric.buildActivity(ApplockThemesActivity.class).setup();
        // The newest usage event puts another package in the foreground, so stopping the screen
        // counts as leaving the app, and the screen is expected to finish.
        shadowOf(usm).addEvent("com.example.mail", System.currentTimeMillis(), UsageEvents.Event.MOVE_TO_FOREGROUND);
        left.pause().stop();
        Applock2BackgroundsTest.waitFor(() -> left.get().isFinishing());

        ActivityController<ApplockThemesActivity> screenOff = Robolectric.buildActivity(ApplockThemesActivity.class).setup();
        // This time the app's own package is in front and the screen is off. The expected result
        // is that the lock screen is started from the application context rather than the activity
        // being finished.
        shadowOf(usm).addEvent(app.getPackageName(), System.currentTimeMillis(), UsageEvents.Event.MOVE_TO_FOREGROUND);
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        screenOff.pause().stop();
        // peek leaves the intent in place, so the following get still returns it.
        Applock2BackgroundsTest.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(ManageSpaceActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void faceDownGoesHomeAgainAfterTheSettingsScreenComesBack() {
        prefs.edit().putBoolean("faceDown", true).putInt("selectedPos", 0).commit();
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        ActivityController<ApplockSettingActivity> controller = Robolectric.buildActivity(ApplockSettingActivity.class).setup();
        for (int i = 0; i < 2; i++) {
            // A z reading of about -9.5 m/s² means gravity points out of the screen, which is a
            // device lying face down. Each reading is expected to send the user to the home
            // screen.
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0, 0, -9.5f}).build());
            assertTrue(shadowOf(controller.get()).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
            // The stop-and-restart cycle in between checks that the face-down listener works again
            // after the screen comes back, not only on first start.
            controller.pause().stop().restart().resume();
        }
    }

    @Test
    public void keypadSoundPickIsSavedAndPreviewed() {
        SoundsListActivity activity = Robolectric.buildActivity(SoundsListActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.listView1);
        assertEquals(11, list.getAdapter().getCount());
        // With no keypad_sound stored, item 7 of the 11 sounds is expected to be checked.
        assertEquals(7, list.getCheckedItemPosition());

        list.performItemClick(null, 3, 3);
        assertEquals(R.raw.tap3, prefs.getInt("keypad_sound", -1));
        // The preview plays only once the sound pool reports the resource loaded. The test
        // triggers that load callback by hand, then checks the preview was played.
        shadowOf(activity.soundPool).notifyResourceLoaded(R.raw.tap3, true);
        assertTrue(shadowOf(activity.soundPool).wasResourcePlayed(R.raw.tap3));

        list.performItemClick(null, 0, 0);
        // Item 0 is expected to store 0 rather than a raw resource id.
        assertEquals(0, prefs.getInt("keypad_sound", -1));
    }

    @Test
    public void practiceSecondTapReleasedBeforeHalfASecondOpensNoDialog() throws Exception {
        DisguiseFPTrailActivity practice = Robolectric.buildActivity(DisguiseFPTrailActivity.class).setup().get();
        View finger = practice.findViewById(R.id.ivFingerSimulator);
        long t = SystemClock.uptimeMillis();
        // Tap and release, then press again. The second press is released after 100 ms, under the
        // half-second hold that would open the dialog.
        finger.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        finger.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 10, 0));
        finger.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The screen times touches by the wall clock: let it move on before the finger comes up.
        Thread.sleep(5);
        finger.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, 10, 0));
        // The looper clock moves past the half second so that any delayed check still pending
        // would run. No dialog may appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void disguiseSavesCrashCoverAndFingerCoverAfterPractice() {
        DisguiseActivity disguise = Robolectric.buildActivity(DisguiseActivity.class).setup().get();
        // No cover is selected by default. Crash sets isFakeCover and leaves isFakeCoverFinger
        // false.
        assertTrue(((RadioButton) disguise.findViewById(R.id.rbNone)).isChecked());
        disguise.findViewById(R.id.rbCrash).performClick();
        assertTrue(prefs.getBoolean("isFakeCover", false));
        assertFalse(prefs.getBoolean("isFakeCoverFinger", true));

        disguise.findViewById(R.id.rbFinger).performClick();
        // Choosing the finger cover first starts the practice screen for a result, without saving
        // the finger flag yet.
        Intent trial = shadowOf(disguise).getNextStartedActivityForResult().intent;
        assertEquals(DisguiseFPTrailActivity.class.getName(), trial.getComponent().getClassName());
        DisguiseFPTrailActivity practice = Robolectric.buildActivity(DisguiseFPTrailActivity.class, trial).setup().get();
        View finger = practice.findViewById(R.id.ivFingerSimulator);
        long t = SystemClock.uptimeMillis();
        finger.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        finger.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 10, 0));
        finger.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // This time the second press stays down for the full 500 ms, so the practice dialog opens.
        // Its OK sets RESULT_OK.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        ShadowDialog.getLatestDialog().findViewById(R.id.tvOk).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(practice).getResultCode());

        // Robolectric does not pass results between the two controllers, so the practice result is
        // delivered to the disguise screen by hand. Only then are both cover flags set and the
        // finger option checked.
        shadowOf(disguise).receiveResult(trial, Activity.RESULT_OK, null);
        assertTrue(prefs.getBoolean("isFakeCover", false));
        assertTrue(prefs.getBoolean("isFakeCoverFinger", false));
        assertTrue(((RadioButton) disguise.findViewById(R.id.rbFinger)).isChecked());
    }
}
