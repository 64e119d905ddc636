/*
 * Starts AppLockService with BellaTroService's static pending and locked package set to LOCKED,
 * and grabs the overlay dialog it shows. The tests then unlock it by tapping PIN keys, a
 * fingerprint result, a drawn backup pattern, or they follow the forgotten-passcode and
 * intruder-mail paths. Unlocking is observed as the service stopping itself and LOCKED leaving
 * lockedPackages. Mail goes through a local PhotoMailServer reached via the https proxy port, and
 * the checks read the files it writes to its outbox.
 */
package bellatro.lockapps.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.hardware.Camera;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import javax.imageio.ImageIO;

import bellatro.lockapps.BellaTroService;
import bellatro.lockapps.lockpattern.LockPatternActivity;
import example.photomail.PhotoMailServer;
import vault.goldclock.R;

/** The lock overlay of AppLockService: PIN, fingerprint, backup pattern and forgotten passcode. */
@RunWith(RobolectricTestRunner.class)
public class AppLockScreenTest {

    /**
     * Used both as the package waiting to be opened and as the only entry in the locked list.
     */
    static final String LOCKED = "com.example.mail";

    private Application app;
    private SharedPreferences prefs;
    private ServiceController<AppLockService> controller;
    private Dialog lock;
    private PhotoMailServer mail;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The passcode is 1234 for every test. Selfies start off, so wrong PINs do not reach for
        // the camera unless a test turns them on.
        prefs.edit().putString("passcode", "1234").putBoolean("isSelfie", false).commit();
        BellaTroService.pendingPackage = LOCKED;
        // A new mutable list each time, because a correct unlock removes LOCKED from it and some
        // tests add it back.
        BellaTroService.lockedPackages = new ArrayList<String>(Arrays.asList(LOCKED));
    }

    /** MyApplication sets Glide's view tag id, which Glide takes only once per class loader. */
    @After
    public void tearDown() throws Exception {
        BellaTroService.pendingPackage = null;
        BellaTroService.lockedPackages = null;
        // Port 9 keeps later tests' https traffic away from a mail server that has been closed.
        System.setProperty("https.proxyPort", "9");
        if (mail != null) {
            mail.close();
        }
    }

    /** Starts the mail-service stand-in as the https proxy; returns its outbox. */
    private File mailService() throws Exception {
        File outbox = new File(app.getCacheDir(), "outbox");
        mail = new PhotoMailServer(0, outbox);
        mail.start();
        System.setProperty("https.proxyPort", String.valueOf(mail.getPort()));
        return outbox;
    }

    private AppLockService showLock() {
        // Starting with an explicit intent is expected to show the lock overlay at once. It is
        // taken as the latest dialog and must be showing.
        controller = Robolectric.buildService(AppLockService.class, new Intent(app, AppLockService.class)).create().startCommand(0, 1);
        lock = ShadowDialog.getLatestDialog();
        assertTrue(lock.isShowing());
        return controller.get();
    }

    private void type(String digits) {
        int[] keys = {R.id.rl0, R.id.rl1, R.id.rl2, R.id.rl3, R.id.rl4, R.id.rl5, R.id.rl6, R.id.rl7, R.id.rl8, R.id.rl9};
        for (char c : digits.toCharArray())
            lock.findViewById(keys[c - '0']).performClick();
        // One second of looper time lets any delayed check after the last digit run before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void rightPinUnlocksAndWrongPinsAreCountedUntilHome() {
        AppLockService service = showLock();
        type("1235");
        // After a wrong PIN the service stays up and the package stays locked.
        assertFalse(shadowOf(service).isStoppedBySelf());
        assertTrue(BellaTroService.lockedPackages.contains(LOCKED));
        type("1234");
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(BellaTroService.lockedPackages.contains(LOCKED));

        // The correct PIN above removed LOCKED, so it is added back for the second round.
        BellaTroService.lockedPackages.add(LOCKED);
        service = showLock();
        for (int i = 0; i < 5; i++)
            type("0000");
        // After five wrong entries the app is expected to start the home screen, stop the service
        // and still leave the package locked.
        Intent home = shadowOf(app).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(BellaTroService.lockedPackages.contains(LOCKED));
    }

    @Test
    public void restartedWithoutIntentStillUnlocksWithPin() {
        controller = Robolectric.buildService(AppLockService.class).create();
        // A null intent is what the system passes when it restarts a service. The lock must still
        // appear and the PIN must still unlock the package from the static fields.
        controller.get().onStartCommand(null, 0, 1);
        lock = ShadowDialog.getLatestDialog();
        type("1234");
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        assertFalse(BellaTroService.lockedPackages.contains(LOCKED));
    }

    @Test
    public void enrolledFingerprintUnlocks() {
        // The fingerprint path needs the isFinger preference, the permission, detected hardware
        // and at least one enrolled print. With all four, tvFinger is shown.
        prefs.edit().putBoolean("isFinger", true).commit();
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        FingerprintManager fingerprints = (FingerprintManager) app.getSystemService(Context.FINGERPRINT_SERVICE);
        ShadowFingerprintManager sensor = Shadow.extract(fingerprints);
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        AppLockService service = showLock();
        assertEquals(View.VISIBLE, lock.findViewById(R.id.tvFinger).getVisibility());

        sensor.authenticationSucceeds();
        // The success callback's unlock is posted, so the looper is advanced before checking.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(BellaTroService.lockedPackages.contains(LOCKED));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void fingerprintOnWithoutSensorKeepsThePatternButton() {
        prefs.edit().putBoolean("isFinger", true).putBoolean("isPatternSet", true).commit();
        showLock();
        lock.findViewById(R.id.btnPattern).performClick();
        // Without fingerprint hardware the pattern button still opens a second dialog.
        assertNotSame(lock, ShadowDialog.getLatestDialog());
    }

    /**
     * Cells 0 to 8 map to a 3x3 grid of 100-pixel squares, with touches at the square centres. For
     * example, cell 5 is column 5 % 3 = 2, row 5 / 3 = 1, so it lands at (250, 150). Event times
     * rise by 1 ms per point, and the finger lifts on the last cell.
     */
    private static void draw(View view, int... cells) {
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < cells.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i, action, 50 + 100 * (cells[i] % 3), 50 + 100 * (cells[i] / 3), 0));
        }
        int last = cells[cells.length - 1];
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + cells.length, MotionEvent.ACTION_UP, 50 + 100 * (last % 3), 50 + 100 * (last / 3), 0));
    }

    @Test
    public void storedBackupPatternUnlocks() throws Exception {
        // set up as ApplockSettingActivity does: drawn twice in LockPatternActivity
        LockPatternActivity setup = Robolectric.buildActivity(LockPatternActivity.class,
                new Intent(LockPatternActivity.ACTION_CREATE_PATTERN)).setup().get();
        // Reaches the pattern view by its place in the content layout: the second child of the
        // first child.
        View setupView = ((ViewGroup) ((ViewGroup) setup.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
        // Laid out at 300x300 so the cell coordinates used by draw fall on the view's grid.
        setupView.layout(0, 0, 300, 300);
        draw(setupView, 0, 1, 2, 5);
        // Drawing the same path twice confirms it, after which the screen ends with RESULT_OK.
        draw(setupView, 0, 1, 2, 5);
        assertEquals(Activity.RESULT_OK, shadowOf(setup).getResultCode());
        // Set directly here; the lock screen offers the pattern only when this flag is true.
        prefs.edit().putBoolean("isPatternSet", true).commit();
        AppLockService service = showLock();
        lock.findViewById(R.id.btnPattern).performClick();
        Dialog patternDialog = ShadowDialog.getLatestDialog();
        View view = patternDialog.findViewById(R.id.alp_42447968_view_lock_pattern);
        view.layout(0, 0, 300, 300);

        draw(view, 0, 1, 2);
        // A wrong three-cell pattern is tried first. The progress bar shows while the check runs,
        // so the test waits for it to hide and then allows two more seconds for the wrong-pattern
        // state to pass.
        for (int i = 0; i < 200 && patternDialog.findViewById(R.id.alp_42447968_view_group_progress_bar).getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(BellaTroService.lockedPackages.contains(LOCKED));

        draw(view, 0, 1, 2, 5);
        // The correct four-cell pattern is awaited the same way, until the service stops itself.
        for (int i = 0; i < 200 && !shadowOf(service).isStoppedBySelf(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(BellaTroService.lockedPackages.contains(LOCKED));
    }

    @Test
    public void forgotPasscodeMailsItOrTellsThereIsNoAddress() throws Exception {
        showLock();
        lock.findViewById(R.id.tvForget).performClick();
        // With no regEmail stored, the forgot link only shows this toast.
        assertEquals("Sorry, you did not save any email address to receive password.", ShadowToast.getTextOfLatestToast());

        File outbox = mailService();
        prefs.edit().putString("regEmail", "me@example.org").commit();
        lock.findViewById(R.id.tvForget).performClick();
        assertEquals("Sending your password to me@example.org", ShadowToast.getTextOfLatestToast());
        // The toast changes from Sending once the request finishes. The first file in the outbox
        // must hold the address line followed by the passcode line.
        for (int i = 0; i < 200 && ShadowToast.getTextOfLatestToast().startsWith("Sending"); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("Your password has been sent to me@example.org", ShadowToast.getTextOfLatestToast());
        String sent = new String(Files.readAllBytes(new File(outbox, "mail-1.txt").toPath()), "UTF-8");
        assertTrue(sent, sent.startsWith("To: me@example.org\npasscode: 1234\n"));
    }

    @Test
    public void wrongPinsMailTheIntruderPhoto() throws Exception {
        // tryCount 2 means two wrong PINs are expected to trigger the intruder photo, and
        // mailIntru sends it to regEmail.
        prefs.edit().putBoolean("isSelfie", true).putInt("tryCount", 2).putBoolean("mailIntru", true)
                .putString("regEmail", "me@example.org").commit();
        // Registers a camera so the service has one to open for the selfie.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        PackageInfo locked = new PackageInfo();
        locked.packageName = LOCKED;
        locked.applicationInfo = new ApplicationInfo();
        locked.applicationInfo.packageName = LOCKED;
        // Installs LOCKED with a visible label so the service can look up the locked app's name.
        locked.applicationInfo.nonLocalizedLabel = "Mail";
        shadowOf(app.getPackageManager()).installPackage(locked);
        File outbox = mailService();
        AppLockService service = showLock();
        type("0000");
        type("0000");
        // Skips the real capture by passing a JPEG built by Applock2SelfieTest straight to the
        // service's picture callback.
        service.pictureCallback.onPictureTaken(Applock2SelfieTest.jpeg(), service.camera);
        for (int i = 0; i < 200 && !new File(outbox, "mail-1.txt").exists(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Exactly one JPEG attachment is expected. Its size must match the photo saved at the
        // filePath preference.
        File[] photos = outbox.listFiles((dir, name) -> name.endsWith(".jpg"));
        assertEquals(1, photos.length);
        BufferedImage saved = ImageIO.read(new File(prefs.getString("filePath", "")));
        BufferedImage mailed = ImageIO.read(photos[0]);
        assertEquals(saved.getWidth(), mailed.getWidth());
        assertEquals(saved.getHeight(), mailed.getHeight());
    }
}
