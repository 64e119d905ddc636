/*
 * Robolectric tests of app locking driven through Android shadows: setUp installs a launcher app
 * labelled Mail and a home app, and usage events added to the shadow UsageStatsManager mark which
 * package is in front. Each test acts on a screen, service or receiver and then checks the
 * preferences, the started services and activities, or the broadcasts that the shadow application
 * recorded. Static fields of the lock engines are reset by reflection before and after every test
 * so that no state carries over. waitFor idles the main looper between polls for work posted to
 * it, while waitForPoller only sleeps because the poller runs on its own Timer thread.
 */
package bellatro.lockapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import bellatro.lockapps.update.AppLockService;
import bellatro.lockapps.update.FingerContextActivity;
import bellatro.lockapps.update.NewAppService;
import vault.goldclock.ManageSpaceActivity;
import vault.goldclock.R;

/** The app-lock jobs: choosing apps, the two engines, the launcher and the lock activity. */
@RunWith(RobolectricTestRunner.class)
public class AppLockJobsTest {

    /**
     * Registered in setUp as a launcher app labelled "Mail", and used throughout as the locked
     * app.
     */
    static final String LOCKED = "com.example.mail";

    private Application app;
    private SharedPreferences prefs;

    /**
     * Reflection reaches private static fields; passing null as the target works only because the
     * field is static.
     */
    static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Static state of the engines, reset so that no test sees another's. */
    static void resetStatics() throws Exception {
        setStatic(AppLockStore.class, "instance", null);
        setStatic(AppUtils.class, "lastEventTime", 0L);
        setStatic(AppUtils.class, "lastForegroundPackage", null);
        setStatic(BellaTroService.class, "pendingPackage", null);
        setStatic(BellaTroService.class, "lockedPackages", null);
        // These two fields are public and set directly; the list is reset to empty rather than
        // null.
        MyAccessibilityService.lockedPackages = new ArrayList<String>();
        MyAccessibilityService.foregroundPackage = null;
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        resetStatics();
        prefs.edit().putBoolean("isShownPassword", true).putBoolean("isSettingClicked", true).commit();
        // One launcher app and one home app; with them the app list is expected to show 5 rows.
        addLauncherApp(LOCKED, "Mail", Intent.CATEGORY_LAUNCHER);
        addLauncherApp("com.example.home", "Home", Intent.CATEGORY_HOME);
    }

    /** MyApplication sets Glide's view tag id, which Glide takes only once per class loader. */
    @After
    public void tearDown() throws Exception {
        resetStatics();
    }

    /**
     * Installs the package and registers its ResolveInfo for ACTION_MAIN with the given category,
     * so queries for launcher or home apps both find it; the label is set on the ResolveInfo and
     * the ApplicationInfo alike.
     */
    private void addLauncherApp(String pkg, String label, String category) {
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = pkg;
        ri.activityInfo.name = pkg + ".Main";
        ri.activityInfo.applicationInfo = new ApplicationInfo();
        ri.activityInfo.applicationInfo.packageName = pkg;
        ri.activityInfo.applicationInfo.nonLocalizedLabel = label;
        ri.nonLocalizedLabel = label;
        android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = ri.activityInfo.applicationInfo;
        shadowOf(app.getPackageManager()).installPackage(info);
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(category);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, ri);
    }

    private void moveToFront(String pkg) {
        UsageStatsManager usm = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
        // The event is stamped with the current time so it counts as the latest foreground change.
        shadowOf(usm).addEvent(pkg, System.currentTimeMillis(), UsageEvents.Event.MOVE_TO_FOREGROUND);
    }

    private Intent nextService() {
        // Pops the oldest recorded service start, or returns null when none is left, which the
        // assertNull checks rely on.
        return shadowOf(app).getNextStartedService();
    }

    private static void waitFor(java.util.concurrent.Callable<Boolean> done) throws Exception {
        boolean ok = false;
        // Up to 200 polls 50 ms apart, about ten seconds; the assignment inside the condition
        // keeps the last result for the assert.
        for (int i = 0; i < 200 && !(ok = done.call()); i++) {
            Thread.sleep(50);
            // Runs tasks posted to the main thread, such as results delivered from background
            // work.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(ok);
    }

    /** For the poller's own Timer thread: waits without running the main looper meanwhile. */
    private static void waitForPoller(java.util.concurrent.Callable<Boolean> done) throws Exception {
        boolean ok = false;
        for (int i = 0; i < 200 && !(ok = done.call()); i++)
            Thread.sleep(50);
        assertTrue(ok);
    }

    private ActivityController<ListApplicationActivity> listWithApps() throws Exception {
        ActivityController<ListApplicationActivity> controller = Robolectric.buildActivity(ListApplicationActivity.class).setup();
        final ListApplicationActivity activity = controller.get();
        // Waits until the adapter reports all 5 rows before laying the list out.
        waitFor(() -> activity.adapter.getItemCount() == 5);
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // Measuring and laying out creates the view holders; without this
        // findViewHolderForAdapterPosition returns null and clickRow fails.
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 1000);
        return controller;
    }

    private static void clickRow(ListApplicationActivity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tappingAppRowLocksItAndLeavingStartsTheEngine() throws Exception {
        ActivityController<ListApplicationActivity> controller = listWithApps();
        ListApplicationActivity activity = controller.get();
        // Row 4 is Mail; rows 0 and 1 are the section header and the Wi-Fi row used below.
        assertEquals("Mail", activity.adapter.getItem(4).name);

        clickRow(activity, 4);
        clickRow(activity, 1);
        // Clicking row 4 must lock Mail and clicking row 1 must turn on the Wi-Fi lock.
        assertTrue(AppLockStore.getInstance(app).getLockedApps().contains(LOCKED));
        assertTrue(prefs.getBoolean("wifiLock", false));

        // the section header toggles its rows: Wi-Fi is locked, Bluetooth is not, so both lock
        clickRow(activity, 0);
        assertTrue(prefs.getBoolean("btLock", false));

        // Cleared so that the next started service is the one started by pausing.
        shadowOf(app).clearStartedServices();
        controller.pause();
        assertEquals(BellaTroService.class.getName(), nextService().getComponent().getClassName());
        assertTrue(prefs.getBoolean("startApplock", false));
    }

    @Test
    public void quickUnlockShowsOverlayAndStopsTheEngine() throws Exception {
        AppLockStore.getInstance(app).setLockState(LOCKED, 1);
        ActivityController<ListApplicationActivity> controller = Robolectric.buildActivity(ListApplicationActivity.class).setup();
        ListApplicationActivity activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();

        // The quick-unlock menu item sets the flag and shows the disabled overlay.
        shadowOf(activity).clickMenuItem(R.id.action_unlock);
        assertTrue(prefs.getBoolean("isQuickUnlocked", false));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llDisabled).getVisibility());

        controller.pause();
        // With true as the default, this passes only if startApplock was actually stored as false.
        assertFalse(prefs.getBoolean("startApplock", true));
        // The most recent broadcast must be the stop action for the poller.
        assertEquals(AppUtils.ACTION_STOP_SERVICE, shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1).getAction());

        activity.findViewById(R.id.btnEnable).performClick();
        // Lets delayed main-thread tasks up to one second run after the enable button.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertFalse(prefs.getBoolean("isQuickUnlocked", true));
    }

    @Test
    public void pollerLocksAppInFrontAndRelocksAtHome() throws Exception {
        AppLockStore.getInstance(app).setLockState(LOCKED, 1);
        // With overlay permission the lock is shown through FingerContextActivity.
        ShadowSettings.setCanDrawOverlays(true);
        ServiceController<BellaTroService> controller = Robolectric.buildService(BellaTroService.class).create();
        try {
            moveToFront(LOCKED);
            final Intent[] next = new Intent[1];
            // A one-element array lets the lambda hand the started intent back out.
            waitForPoller(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
            assertEquals(FingerContextActivity.class.getName(), next[0].getComponent().getClassName());
            assertEquals(LOCKED, BellaTroService.pendingPackage);

            // unlocked until the launcher comes to the front again
            BellaTroService.lockedPackages.remove(LOCKED);
            moveToFront("com.example.home");
            waitForPoller(() -> BellaTroService.lockedPackages.contains(LOCKED));

            // freeze / quick unlock send the stop action, which must reach the poller
            app.sendBroadcast(new Intent(AppUtils.ACTION_STOP_SERVICE));
            shadowOf(Looper.getMainLooper()).idle();
            // The stop broadcast must make the service stop itself.
            assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        } finally {
            // Destroyed in finally so the service is torn down even when an assert fails.
            controller.destroy();
        }
    }

    @Test
    public void pollerTakesUnlockAndStopFromThisAppOnly() throws Exception {
        AppLockStore.getInstance(app).setLockState(LOCKED, 1);
        ServiceController<BellaTroService> controller = Robolectric.buildService(BellaTroService.class).create();
        try {
            // Broadcasts sent from a context of another package must be ignored: the app stays
            // locked and the service keeps running.
            Context other = app.createPackageContext(LOCKED, 0);
            other.sendBroadcast(new Intent(AppUtils.ACTION_UNLOCK_APP).putExtra("packName", LOCKED));
            other.sendBroadcast(new Intent(AppUtils.ACTION_STOP_SERVICE));
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(BellaTroService.lockedPackages.contains(LOCKED));
            assertFalse(shadowOf(controller.get()).isStoppedBySelf());

            // The same unlock sent from this app's own context is honoured.
            app.sendBroadcast(new Intent(AppUtils.ACTION_UNLOCK_APP).putExtra("packName", LOCKED));
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(BellaTroService.lockedPackages.contains(LOCKED));
        } finally {
            controller.destroy();
        }
    }

    @Test
    public void accessibilityEngineTakesOverAndLocksWindowOfLockedApp() throws Exception {
        AppLockStore.getInstance(app).setLockState(LOCKED, 1);
        ShadowSettings.setCanDrawOverlays(true);
        ServiceController<MyAccessibilityService> controller = Robolectric.buildService(MyAccessibilityService.class).create();
        MyAccessibilityService service = controller.get();
        // Called directly; it must record isAccess and broadcast the stop action to the poller
        // first.
        service.onServiceConnected();
        assertTrue(prefs.getBoolean("isAccess", false));
        assertEquals(AppUtils.ACTION_STOP_SERVICE, shadowOf(app).getBroadcastIntents().get(0).getAction());

        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(LOCKED);
        service.onAccessibilityEvent(event);
        // The lock is shown through AppLockService, marked as coming from the accessibility
        // engine.
        Intent lock = nextService();
        assertEquals(AppLockService.class.getName(), lock.getComponent().getClassName());
        assertTrue(lock.getBooleanExtra("fromAccess", false));
        assertEquals(LOCKED, MyAccessibilityService.foregroundPackage);

        // turned off in the system settings: the poller takes over
        controller.destroy();
        // Destroying the accessibility service clears isAccess and starts the poller again.
        assertFalse(prefs.getBoolean("isAccess", true));
        assertEquals(BellaTroService.class.getName(), nextService().getComponent().getClassName());
    }

    @Test
    public void withoutOverlayPermissionLockActivityUnlocksWithPasscode() throws Exception {
        ShadowSettings.setCanDrawOverlays(false);
        // Without overlay permission the launcher starts AppLockActivity instead of
        // FingerContextActivity.
        bellatro.lockapps.update.AppLockLauncher.launchLock(app, LOCKED, false);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(AppLockActivity.class.getName(), intent.getComponent().getClassName());

        prefs.edit().putString("passcode", "2580").commit();
        // Set directly because no poller runs in this test.
        BellaTroService.pendingPackage = LOCKED;
        BellaTroService.lockedPackages = new ArrayList<String>(Arrays.asList(LOCKED));
        AppLockActivity activity = Robolectric.buildActivity(AppLockActivity.class, intent).setup().get();
        assertEquals("Mail", ((android.widget.TextView) activity.findViewById(R.id.lock_textView1)).getText().toString());
        // Three of the four digits leave the activity open; the fourth finishes it and unlocks the
        // package.
        for (int key : new int[]{R.id.rl2, R.id.rl5, R.id.rl8})
            activity.findViewById(key).performClick();
        assertFalse(activity.isFinishing());
        activity.findViewById(R.id.rl0).performClick();
        assertTrue(activity.isFinishing());
        assertFalse(BellaTroService.lockedPackages.contains(LOCKED));
    }

    @Test
    public void lockedWifiTurnedOnIsSwitchedOffAndComesBackAfterPasscode() throws Exception {
        prefs.edit().putBoolean("wifiLock", true).putString("passcode", "1111").commit();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        new WifiBtApplockReceiver().onReceive(app, new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        // The receiver must switch Wi-Fi off as soon as it reports enabled while wifiLock is set.
        assertFalse(wifi.isWifiEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        Intent intent = shadowOf(app).getNextStartedActivity();
        // About one second later a lock activity is started, flagged as a Wi-Fi lock.
        assertTrue(intent.getBooleanExtra("wifiLock", false));

        AppLockActivity activity = Robolectric.buildActivity(AppLockActivity.class, intent).setup().get();
        // Four taps on key 1 match the passcode stored above; Wi-Fi must then be back on and
        // wifiDisabled cleared.
        for (int i = 0; i < 4; i++)
            activity.findViewById(R.id.rl1).performClick();
        assertTrue(wifi.isWifiEnabled());
        assertFalse(prefs.getBoolean("wifiDisabled", true));
    }

    @Test
    public void freezeEndAndRestartBringTheEngineBack() {
        prefs.edit().putBoolean("isFrozen", true).commit();
        // Handling the alarm ends the freeze and restarts the poller.
        new AlarmReciever().onReceive(app, new Intent());
        assertFalse(prefs.getBoolean("isFrozen", true));
        assertTrue(prefs.getBoolean("startApplock", false));
        assertEquals(BellaTroService.class.getName(), nextService().getComponent().getClassName());

        // The restart receiver starts a service only while isAccess is unset; once it is true
        // nothing is started.
        new LockRestartReceiver().onReceive(app, new Intent("secret.unstoppable.service"));
        assertNotNull(nextService());
        prefs.edit().putBoolean("isAccess", true).commit();
        new LockRestartReceiver().onReceive(app, new Intent("secret.unstoppable.service"));
        assertNull(nextService());
    }

    @Test
    public void listClosesWhenAnotherAppComesToFrontAndTheClockComesBackWhenTheScreenGoesOff() throws Exception {
        ActivityController<ListApplicationActivity> controller = Robolectric.buildActivity(ListApplicationActivity.class).setup();
        // Another app is in front when the list stops, so it must finish without starting any
        // activity.
        moveToFront(LOCKED);
        controller.pause().stop();
        waitFor(() -> controller.get().isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());

        ActivityController<ListApplicationActivity> screenOff = Robolectric.buildActivity(ListApplicationActivity.class).setup();
        moveToFront(app.getPackageName());
        // With the screen off the list finishes and brings up ManageSpaceActivity with
        // FLAG_ACTIVITY_CLEAR_TOP.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        screenOff.pause().stop();
        waitFor(() -> screenOff.get().isFinishing());
        Intent clock = shadowOf(app).getNextStartedActivity();
        assertEquals(ManageSpaceActivity.class.getName(), clock.getComponent().getClassName());
        assertTrue((clock.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void lockOfferRestartedWithoutIntentWaitsForTheNextApp() {
        ShadowSettings.setCanDrawOverlays(true);
        NewAppService service = Robolectric.buildService(NewAppService.class).create().get();
        // A null intent, as Android passes when it restarts a sticky service, must not fail; the
        // following start with a package shows the offer dialog.
        service.onStartCommand(null, 0, 1);
        service.onStartCommand(new Intent().putExtra("packName", LOCKED), 0, 2);
        assertEquals("Lock Mail?", ((android.widget.TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvAppName)).getText().toString());
    }

    @Test
    public void installedAppIsOfferedForLockingOnlyWhenAsked() {
        // The package name comes from the "package:" data URI of the broadcast.
        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, android.net.Uri.parse("package:com.example.game"));
        new NewAppReceiver().onReceive(app, added);
        assertNull(nextService());
        prefs.edit().putBoolean("instaLock", true).commit();
        new NewAppReceiver().onReceive(app, added);
        assertEquals("com.example.game", nextService().getStringExtra("packName"));
        // An install that replaces an existing package must not be offered, even with instaLock
        // on.
        new NewAppReceiver().onReceive(app, new Intent(added).putExtra(Intent.EXTRA_REPLACING, true));
        assertNull(nextService());
    }
}
