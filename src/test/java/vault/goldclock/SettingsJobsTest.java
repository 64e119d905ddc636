/*
 * Drives the settings screen, uninstall protection, the icon chooser and the advanced settings
 * under Robolectric. Each test checks what a row tap writes to the default shared preferences and
 * which intent it starts, reading intents back with getNextStartedActivity. Helpers do the shared
 * steps: build a set-up settings screen, click a row and pop its intent, add a fake accelerometer
 * and send it a face-down reading, and open the face-down action chooser and tap one item. Each
 * test gets a new application with empty preferences, so a test seeds only the keys it relies on.
 */
package vault.goldclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.fingerprint.FingerprintManager;
import android.app.KeyguardManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.welletia.MyAdmin;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import bellatro.lockapps.ApplockSettingActivity;

@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    /**
     * Both are refreshed in setUp from the application Robolectric creates for the current test.
     */
    private Context context;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * setup() runs the lifecycle through resume, so click and sensor listeners registered during
     * start-up are live.
     */
    private SettingActivity settings() {
        return Robolectric.buildActivity(SettingActivity.class).setup().get();
    }

    /**
     * getNextStartedActivity removes and returns the oldest intent not yet read, or null if none.
     * Popping right after each click keeps every intent matched to the row that started it.
     */
    private Intent clickAndNext(Activity activity, int id) {
        activity.findViewById(id).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void settingsShowRecoveryDataAndRowsOpenTheirScreens() {
        // Marks what's-new as seen and the app as rated, so the vault screen opens no prompt over
        // its menu.
        prefs.edit().putString("regEmail", "me@example.org").putString("question", "First pet?")
                .putInt("vCode", 1).putBoolean("isRated", true).commit();
        InitialActivity vault = Robolectric.buildActivity(InitialActivity.class).setup().get();
        // Settings are reached through the vault's menu item. The screen is built from the intent
        // that item started, so any extras it set are passed along.
        shadowOf(vault).clickMenuItem(R.id.action_settings);
        Intent open = shadowOf(vault).getNextStartedActivity();
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class, open).setup().get();
        assertEquals("me@example.org", ((TextView) activity.findViewById(R.id.textView5)).getText().toString());
        assertEquals("First pet?", ((TextView) activity.findViewById(R.id.textView5_)).getText().toString());

        // Change password opens ManageSpaceActivity with CHANGE set, so that screen runs as a
        // change rather than a first setup.
        Intent change = clickAndNext(activity, R.id.rl_changePassword);
        assertEquals(ManageSpaceActivity.class.getName(), change.getComponent().getClassName());
        assertTrue(change.getBooleanExtra("CHANGE", false));
        assertEquals(SetEmailActivity.class.getName(), clickAndNext(activity, R.id.rl_recovery).getComponent().getClassName());
        assertEquals(FakePasswordActivity.class.getName(), clickAndNext(activity, R.id.rl_fake).getComponent().getClassName());
        assertEquals(PictureViewerSettings.class.getName(), clickAndNext(activity, R.id.rl_imageviewer).getComponent().getClassName());
        assertEquals(ApplockSettingActivity.class.getName(), clickAndNext(activity, R.id.btnApplocksettings).getComponent().getClassName());
        assertEquals(AdvancedSettings.class.getName(), clickAndNext(activity, R.id.rl_Advanced).getComponent().getClassName());
        assertEquals(AdminPermissionActivity.class.getName(), clickAndNext(activity, R.id.rl_uninstall_protection).getComponent().getClassName());
        assertEquals(Intent.ACTION_VIEW, clickAndNext(activity, R.id.rl_rateApp).getAction());
        // Contact and share start a chooser, so the mail or share intent is the one wrapped in its
        // EXTRA_INTENT.
        Intent mail = clickAndNext(activity, R.id.rl_Contact).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(context.getString(R.string.contact_mail), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        Intent share = clickAndNext(activity, R.id.rl_shareApp).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(context.getString(R.string.shareApp), share.getStringExtra(Intent.EXTRA_TEXT));
        // The security-question row comes last because it also finishes the settings screen. Its
        // intent carries fromSetting.
        Intent security = clickAndNext(activity, R.id.rl_recovery_);
        assertTrue(security.getBooleanExtra("fromSetting", false));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void soundAndFingerprintSwitchesStoreTheirFlags() {
        // Fingerprint hardware with one enrolled print and a secure keyguard make the fingerprint
        // row visible. fingerprintRowHiddenWithoutHardware checks the case without hardware.
        ShadowFingerprintManager fingerprints = Shadow.extract(context.getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setDefaultFingerprints(1);
        shadowOf(context.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        SettingActivity activity = settings();
        activity.findViewById(R.id.rlSound).performClick();
        // sound_flag is read with default true, so false proves the click wrote the value rather
        // than leaving it absent.
        assertFalse(prefs.getBoolean("sound_flag", true));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rlFingerMode).getVisibility());
        activity.findViewById(R.id.rlFingerMode).performClick();
        assertTrue(prefs.getBoolean("isFinger", false));
    }

    @Test
    public void fingerprintRowHiddenWithoutHardware() {
        ((ShadowFingerprintManager) Shadow.extract(context.getSystemService(FingerprintManager.class))).setIsHardwareDetected(false);
        assertEquals(View.GONE, settings().findViewById(R.id.rlFingerMode).getVisibility());
    }

    /**
     * Robolectric's SensorManager has no accelerometer until one is added. Callers add it before
     * building the activity, so the sensor exists when the activity looks it up.
     */
    private Sensor addAccelerometer() {
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(context.getSystemService(SensorManager.class)).addSensor(sensor);
        return sensor;
    }

    /**
     * All of gravity on negative z, about -9.8 m/s², is the reading of a phone lying screen-down.
     * The event goes to every listener registered on the activity's SensorManager.
     */
    private void faceDown(Activity activity, Sensor sensor) {
        shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE)).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[]{0f, 0f, -9.8f}).build());
    }

    /**
     * Opens the face-down action list and flushes the pending fragment transaction so its dialog
     * exists before it is read. Then it taps item which and idles the main looper so the follow-up
     * dialog or list appears.
     */
    private void chooseAction(SettingActivity activity, int which) {
        activity.findViewById(R.id.rlFaceDownAction).performClick();
        activity.getFragmentManager().executePendingTransactions();
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(chooser).clickOnItem(which);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void faceDownOpensTheChosenWebsiteAndStopsWhenSwitchedOff() {
        Sensor sensor = addAccelerometer();
        SettingActivity activity = settings();
        activity.findViewById(R.id.rlFaceDown).performClick();
        assertTrue(prefs.getBoolean("faceDown", false));

        // Item 2 is the website action, which asks for a URL; selectedPos later stores this same
        // index.
        chooseAction(activity, 2);
        AlertDialog website = ShadowAlertDialog.getLatestAlertDialog();
        EditText input = (EditText) shadowOf(website).getView();
        // Text that doesn't form a URL is refused with the INVALID URL toast, and URL_Name stays
        // absent.
        input.setText("not a url");
        website.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("INVALID URL", ShadowToast.getTextOfLatestToast());
        assertNull(prefs.getString("URL_Name", null));
        input.setText("example.org");
        website.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("http://example.org", prefs.getString("URL_Name", null));
        assertEquals(2, prefs.getInt("selectedPos", 0));

        // The row toggles, so this second click turns face-down off, and the same reading then
        // starts nothing.
        activity.findViewById(R.id.rlFaceDown).performClick();
        assertFalse(prefs.getBoolean("faceDown", true));
        faceDown(activity, sensor);
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Switched back on, the reading opens the stored URL with ACTION_VIEW.
        activity.findViewById(R.id.rlFaceDown).performClick();
        faceDown(activity, sensor);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://example.org", view.getDataString());
    }

    @Test
    public void faceDownTurnedOnClosesTheAppEachTimeAndRestsWhileAway() {
        Sensor sensor = addAccelerometer();
        ActivityController<SettingActivity> controller = Robolectric.buildActivity(SettingActivity.class).setup();
        SettingActivity activity = controller.get();
        activity.findViewById(R.id.rlFaceDown).performClick();
        // While the screen is stopped, a face-down reading starts nothing.
        controller.pause().stop();
        faceDown(activity, sensor);
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Two restart rounds show the close works on every return, not only the first. With no
        // action chosen, the reading sends the user to the home screen.
        for (int i = 0; i < 2; i++) {
            controller.restart().start().resume();
            faceDown(activity, sensor);
            assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
            controller.pause().stop();
        }
    }

    @Test
    public void faceDownChoosesAnotherAppFromTheList() {
        // Installs a fake package and gives it a launcher activity, so the app picker has an entry
        // for it.
        PackageInfo info = new PackageInfo();
        info.packageName = "org.example.notes";
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.name = "Notes";
        shadowOf(context.getPackageManager()).installPackage(info);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(info.packageName);
        ActivityInfo main = new ActivityInfo();
        main.packageName = info.packageName;
        main.name = "org.example.notes.Main";
        android.content.pm.ResolveInfo resolveInfo = new android.content.pm.ResolveInfo();
        resolveInfo.activityInfo = main;
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(launcher, resolveInfo);

        SettingActivity activity = settings();
        chooseAction(activity, 1);
        Dialog picker = ShadowDialog.getLatestDialog();
        ListView list = picker.findViewById(R.id.lvApp);
        // populateItems builds the list rows so getCount and getItemAtPosition work. The fake
        // package's row is found by scanning because its position depends on the other installed
        // apps.
        shadowOf(list).populateItems();
        int row = -1;
        for (int i = 0; i < list.getCount(); i++)
            if (info.packageName.equals(((android.content.pm.ApplicationInfo) list.getItemAtPosition(i)).packageName)) row = i;
        shadowOf(list).performItemClick(row);
        // Choosing an app stores its package and index 1, the another-app action.
        assertEquals(info.packageName, prefs.getString("Package_Name", null));
        assertEquals(1, prefs.getInt("selectedPos", 0));
        // The action label begins with the another-app text; startsWith allows more text after it.
        assertTrue(((TextView) activity.findViewById(R.id.tvFDAction)).getText().toString().startsWith(context.getString(R.string.action_another_app)));
    }

    @Test
    public void uninstallProtectionAddsAndRemovesTheDeviceAdmin() {
        // Settings is built first so the test can watch its tvNeccessary notice react when the
        // admin is added and later removed.
        SettingActivity settings = settings();
        AdminPermissionActivity activity = Robolectric.buildActivity(AdminPermissionActivity.class).setup().get();
        activity.findViewById(R.id.rlStart).performClick();
        android.app.Dialog disclosure = ShadowDialog.getLatestDialog();
        ((android.support.v7.app.AlertDialog) disclosure).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Accepting the disclosure dialog is what sends the add-device-admin request, naming
        // MyAdmin as the admin component.
        ShadowLooper.idleMainLooper();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.getAction());
        ComponentName admin = new ComponentName(context, MyAdmin.class);
        assertEquals(admin, request.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));

        DevicePolicyManager dpm = context.getSystemService(DevicePolicyManager.class);
        // Robolectric doesn't make the admin active by itself, so the test does that before
        // returning RESULT_OK as the system screen would.
        shadowOf(dpm).setActiveAdmin(admin);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);
        assertEquals(View.GONE, settings.findViewById(R.id.tvNeccessary).getVisibility());
        // The enable broadcast is sent by hand to the MyAdmin receiver; its toast shows that the
        // receiver handled it.
        context.sendBroadcast(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setComponent(admin));
        ShadowLooper.idleMainLooper();
        assertEquals("App Uninstall Protection Activated", ShadowToast.getTextOfLatestToast());

        // With the admin active, a second tap on the same row removes it, and settings shows its
        // notice again.
        activity.findViewById(R.id.rlStart).performClick();
        assertFalse(dpm.isAdminActive(admin));
        assertEquals(View.VISIBLE, settings.findViewById(R.id.tvNeccessary).getVisibility());
    }

    @Test
    public void changeIconEnablesOnlyTheChosenAlias() {
        ChangeIconActivity activity = Robolectric.buildActivity(ChangeIconActivity.class).setup().get();
        // Icon 0, the ClockActivityMain alias, starts out ticked.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ivTick0).getVisibility());
        // Choosing icon 3 enables the ClockActivityNews alias, disables ClockActivityMain and
        // stores the new alias name in cmpName, so one launcher entry stays enabled.
        activity.findViewById(R.id.flIcon3).performClick();
        PackageManager pm = context.getPackageManager();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                pm.getComponentEnabledSetting(new ComponentName(context, "vault.goldclock.ClockActivityNews")));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                pm.getComponentEnabledSetting(new ComponentName(context, "vault.goldclock.ClockActivityMain")));
        assertEquals("vault.goldclock.ClockActivityNews", prefs.getString("cmpName", null));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ivTick3).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.ivTick0).getVisibility());
    }

    @Test
    public void advancedSettingsLockWhenLeftForAnotherAppWithNoVaultOpen() throws Exception {
        // A null static instance means no vault screen is open, the condition under which leaving
        // for another app closes advanced settings.
        InitialActivity.instance = null;
        ActivityController<AdvancedSettings> controller = Robolectric.buildActivity(AdvancedSettings.class).setup();
        UsageStatsManager usage = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        // A foreground event for another package right now tells the app that the user went to a
        // different app.
        shadowOf(usage).addEvent("com.other.app", System.currentTimeMillis(), UsageEvents.Event.MOVE_TO_FOREGROUND);
        controller.pause().stop();
        // The close comes asynchronously, so the loop sleeps 30 ms and drains the main looper, up
        // to 100 times (about 3 s), until the activity finishes.
        for (int i = 0; i < 100 && !controller.get().isFinishing(); i++) {
            Thread.sleep(30);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void hideSwitchDecidesWhetherOriginalsAreKept() {
        AdvancedSettings activity = Robolectric.buildActivity(AdvancedSettings.class).setup().get();
        // The hide row flips doCopy and FileUtils.hasTreeUri together, and a second tap turns both
        // back off.
        activity.findViewById(R.id.rlHide).performClick();
        assertTrue(prefs.getBoolean("doCopy", false));
        assertTrue(FileUtils.hasTreeUri);
        activity.findViewById(R.id.rlHide).performClick();
        assertFalse(prefs.getBoolean("doCopy", true));
        assertFalse(FileUtils.hasTreeUri);
        assertEquals(ChangeIconActivity.class.getName(), clickAndNext(activity, R.id.rl_icon).getComponent().getClassName());
    }
}
