/*
 * Resolves the app's only launcher entry through the package manager and starts the real activity
 * behind that entry, using the launcher intent, with a passcode already stored. It lets half a
 * second of delayed main-looper work run, then walks the visible view tree to print every text it
 * shows and checks that the center button is on screen. Last, it draws the decor view twice with
 * another idle in between and saves the result as a PNG.
 */
package vault.goldclock;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.time.Duration;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start: the launcher entry opens the clock of a user who has been through the first-run
 * introduction. Prints what the clock shows and writes it to target/launcher.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherTest {

    @Test
    public void launcherOpensTheClock() throws Exception {
        // commit() writes synchronously, so the passcode is already stored when setup() reads
        // preferences during start-up.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("passcode", "1234").commit();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> entries = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0);
        // Exactly one entry must match, and its name is the alias ClockActivityMain rather than a
        // class. An activity-alias is the case where ActivityInfo.targetActivity holds the real
        // class name; for a plain activity it is null and Class.forName would fail.
        assertEquals(1, entries.size());
        assertEquals("vault.goldclock.ClockActivityMain", entries.get(0).activityInfo.name);
        Class<? extends Activity> target = Class.forName(entries.get(0).activityInfo.targetActivity)
                .asSubclass(Activity.class);
        // The intent keeps the alias as its component, as a real launcher tap would, while
        // buildActivity instantiates the target class.
        launcher.setClassName(entries.get(0).activityInfo.packageName, entries.get(0).activityInfo.name);
        // If the activity finishes itself during create, start or resume, isFinishing reports it
        // right after setup().
        Activity clock = Robolectric.buildActivity(target, launcher).setup().visible().get();
        assertFalse(clock.isFinishing());
        // Moves the paused main looper 500 ms ahead so messages posted during start-up with delays
        // up to that length run before the views are read.
        shadowOf(clock.getMainLooper()).idleFor(Duration.ofMillis(500));

        View root = clock.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        System.out.println("Launcher screen " + clock.getLocalClassName() + " shows: " + texts);
        assertTrue(clock.findViewById(R.id.clockCenterButton).isShown());

        // The decor view is laid out by now, so its size is nonzero; a zero width or height would
        // make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Drawing, idling another 500 ms and drawing again lets anything the first draw scheduled
        // land in the saved picture.
        shadowOf(clock.getMainLooper()).idleFor(Duration.ofMillis(500));
        root.draw(new Canvas(bitmap));
        File png = new File("target/launcher.png");
        // The path is relative to the working directory of the test run, and mkdirs creates
        // target/ when it is missing.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture of the screen: " + png.getAbsolutePath());
    }

    /**
     * Depth-first, in child order, this adds the text of every shown TextView whose text isn't
     * empty. Buttons are TextViews, so their labels are included. isShown is false when the view
     * or any ancestor isn't VISIBLE, so returning early skips a whole hidden subtree.
     */
    private static void collectTexts(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
