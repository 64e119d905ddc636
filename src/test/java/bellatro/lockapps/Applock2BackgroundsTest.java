/*
 * Checks the backgrounds screen against a local HTTP wallpaper server that serves a temporary
 * folder tree. The test expects the screen to list images from the server and download a tapped
 * image into Bgs under the app's files directory. It also expects the screen to record that file's
 * path as bgPath in the default preferences, and to show an error toast with an empty grid when a
 * later category cannot be loaded. waitFor lets background downloads and their posted UI updates
 * finish between steps. Each test must start the server, because the teardown stops it without a
 * null check.
 */
package bellatro.lockapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.GridView;
import android.widget.Spinner;

import com.sun.net.httpserver.HttpServer;

import example.wallpapers.WallpaperServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import vault.goldclock.R;

@RunWith(RobolectricTestRunner.class)
public class Applock2BackgroundsTest {
    /**
     * JUnit builds a fresh instance for every test, so these are read again each time. They all
     * share the same Robolectric application and default preferences file.
     */
    Application app = RuntimeEnvironment.getApplication();
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    HttpServer server;

    @After
    public void stopServer() {
        // Port 9 is set before stopping so that later tests do not send plain HTTP through this
        // test's server once it is gone.
        System.setProperty("http.proxyPort", "9");
        server.stop(0);
    }

    /**
     * Polls up to 400 times, 25 ms apart, so about ten seconds in all. Each round idles the main
     * looper so that results posted from worker threads are delivered. The last assert fails the
     * test if the condition never came true.
     */
    static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 400 && !done.call(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.call());
    }

    @Test
    public void categoryListComesFromTheServerAndAPickIsDownloadedIntoBgs() throws Exception {
        File root = Files.createTempDirectory("wallpapers").toFile();
        new File(root, "Abstract").mkdirs();
        final byte[] image = new byte[5000];
        Files.write(new File(root, "Abstract/waves.jpg").toPath(), image);
        // Port 0 lets the system choose a free port, and the port actually bound is read back on
        // the next line.
        server = WallpaperServer.start(root, 0);
        System.setProperty("http.proxyPort", "" + server.getAddress().getPort());

        ApplockBackgroundsActivity activity = Robolectric.buildActivity(ApplockBackgroundsActivity.class).setup().get();
        final GridView grid = (GridView) activity.findViewById(R.id.gridView1);
        // The one Abstract folder holds a single image, so a count of 1 means the server's listing
        // has arrived and been bound to the grid.
        waitFor(() -> grid.getAdapter().getCount() == 1);

        grid.performItemClick(null, 0, 0);
        final File saved = new File(app.getFilesDir(), "Bgs/waves.jpg");
        // The download counts as finished only when bgPath names the copied file. Its length is
        // then checked against the 5000 source bytes.
        waitFor(() -> saved.getPath().equals(prefs.getString("bgPath", "")));
        assertEquals(image.length, saved.length());

        ((Spinner) activity.findViewById(R.id.spCategory)).setSelection(1);
        // Spinner position 1 is expected to fail to load, which gives this toast and clears the
        // grid.
        waitFor(() -> "Could not load backgrounds".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, grid.getAdapter().getCount());
    }
}
