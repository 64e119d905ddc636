/*
 * Robolectric tests that drive the intruder-selfie path of the app lock against shadowed cameras,
 * dialogs and the main looper. The first test registers a back and a front camera, triggers the
 * selfie broadcast and feeds a generated JPEG into the service's picture callback. It then polls
 * preferences until the saved photo has been recorded. The second test shows the fake crash cover
 * and checks that a leftward drag hides it. The third seeds the preferences that ShowSelfieService
 * reads and checks the dialog and the full-screen viewer. All three share state only through the
 * default SharedPreferences of the test application.
 */
package bellatro.lockapps.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.customphotoview.PhotoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import bellatro.lockapps.BellaTroService;
import intruder.selfie.IntruderPhotoManager;
import vault.goldclock.R;

@RunWith(RobolectricTestRunner.class)
public class Applock2SelfieTest {
    /**
     * JUnit builds a new instance for each test method, so these fields are read from that test's
     * own application.
     */
    Application app = RuntimeEnvironment.getApplication();
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /**
     * Returns a real 48x64 JPEG, with the left 24 columns in one colour and the rest in another,
     * so code that saves or decodes the photo gets valid image data.
     */
    static byte[] jpeg() throws Exception {
        BufferedImage image = new BufferedImage(48, 64, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 64; y++) for (int x = 0; x < 48; x++) image.setRGB(x, y, x < 24 ? 0xCC3333 : 0x3333CC);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    @Test
    public void wrongAttemptTakesFrontCameraSelfieAndRecordsIt() throws Exception {
        // Seeds the preference values that the lock service starts with, before it is created.
        prefs.edit().putInt("tryCount", 1).putBoolean("mailIntru", false).commit();
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
        // These are static fields and keep their values across tests, so they are set before the
        // service is built; the pending package is what the test later expects under "appPackage".
        BellaTroService.pendingPackage = "com.example.mail";
        BellaTroService.lockedPackages = new ArrayList<>();
        AppLockService service = Robolectric.buildService(AppLockService.class, new Intent()).create().startCommand(0, 1).get();

        // The broadcast reaches its receiver only when the main looper is idled on the next line.
        app.sendBroadcast(new Intent("APPLOCK_CLOCK_SELFIE"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(service.camera).isPreviewing());
        // Advancing the fake clock one second lets the delayed auto-focus request run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shadowOf(service.camera).hasRequestedAutoFocus());

        service.pictureCallback.onPictureTaken(jpeg(), service.camera);
        // The photo is saved off the main thread, so this loop uses real sleeps plus looper idles:
        // at most 200 rounds of 50 ms, about 10 s. It leaves early once "isNew" is set; on timeout
        // the assertions below fail.
        for (int i = 0; i < 200 && !prefs.getBoolean("isNew", false); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        String path = prefs.getString("filePath", "");
        assertTrue(path, path.startsWith(app.getFilesDir() + "/selfieVault/") && new File(path).length() > 0);
        assertEquals("com.example.mail", prefs.getString("appPackage", ""));
        assertTrue(prefs.getBoolean("showSelfie", false));
        assertEquals(1, IntruderPhotoManager.getInstance(app).getIntruders().size());
    }

    @Test
    public void rightToLeftSwipeOnFakeCrashDialogRevealsThePinPad() {
        // With this flag set, the lock service shows the fake crash cover instead of the PIN pad.
        prefs.edit().putBoolean("isFakeCover", true).commit();
        BellaTroService.pendingPackage = "com.example.mail";
        Robolectric.buildService(AppLockService.class, new Intent()).create().startCommand(0, 1);
        Button button = (Button) ShadowDialog.getLatestDialog().findViewById(R.id.button1);
        // Relies on the button sitting two levels below the cover view in the layout.
        View cover = (View) button.getParent().getParent();
        assertTrue(((TextView) cover.findViewById(R.id.textView1)).getText().toString().endsWith(" has stopped"));

        // A DOWN at x=200 followed by a MOVE at x=20 on the same row is a 180 px right-to-left
        // drag, with both events at the same time stamp.
        long t = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 10, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 20, 10, 0));
        assertEquals(View.GONE, cover.getVisibility());
    }

    @Test
    public void showSelfieServiceShowsThePhotoAndOpensItFullScreen() throws Exception {
        // Writes a decodable JPEG so the service has a real file to show.
        File photo = new File(app.getFilesDir(), "selfie.jpg");
        FileOutputStream out = new FileOutputStream(photo);
        out.write(jpeg());
        out.close();
        // Grants overlay permission, which the service needs before it draws its window.
        ShadowSettings.setCanDrawOverlays(true);
        prefs.edit().putString("filePath", photo.getPath()).putString("fileTime", "2026-12-15 05_20_00")
                .putString("appName", "Mail").putString("appPackage", "com.example.mail").putBoolean("showSelfie", true).commit();

        Robolectric.buildService(ShowSelfieService.class, new Intent()).create().startCommand(0, 1);
        // 500 ms of fake time lets the delayed display run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("This person snooped on your Mail", ((TextView) dialog.findViewById(R.id.tv_text)).getText().toString());
        // The service clears showSelfie once the photo is shown, so it is not shown a second time.
        assertFalse(prefs.getBoolean("showSelfie", true));
        dialog.findViewById(R.id.iv_selfie).performClick();
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.image) instanceof PhotoView);
    }
}
