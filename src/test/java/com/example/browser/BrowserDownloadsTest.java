/*
 * Tests for media downloads, the download manager and the image grab. A local server answers every
 * path with content(path), so each saved file can be checked byte for byte. Robolectric only
 * records services that activities start; tests take the recorded intent and build DownloadService
 * themselves. Transfers run on background threads, so await combines real sleeps with main-looper
 * idles. setUp clears static lists and stored downloads that would otherwise carry over between
 * tests. Across these tests status 4 means finished and moved to the DOWNLOADS list, 7 running, 3
 * paused and 6 failed.
 */
package com.example.browser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.example.browser.Activity.DownloadActivity;
import com.example.browser.Activity.ImageListActivity;
import com.example.browser.Activity.MainActivity;
import com.example.browser.fragment.DownloadFragment;
import com.example.browser.fragment.DownloadsFragment;
import com.example.browser.model.DownloadTask;
import com.example.browser.service.DownloadService;
import com.example.browser.settings.BookmarkDatabase;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import vault.goldclock.R;

/** Media downloads, the download manager and the page's image grab, against a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class BrowserDownloadsTest {

    /**
     * Started fresh in setUp and stopped in tearDown.
     */
    private HttpServer server;
    /**
     * URL prefix holding the server's ephemeral port.
     */
    private String base;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, so runs never collide on a fixed one.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path answers 200 with a known length and the body that content(path) gives.
        server.createContext("/", exchange -> {
            byte[] body = content(exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Static state on these activity classes outlives a test, so it is reset here.
        DownloadActivity.downloads.clear();
        ImageListActivity.cancelled = false;
        // The activity is built first because the database is opened with its context.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        BookmarkDatabase db = BookmarkDatabase.getInstance(main);
        // Removes both unfinished (true) and finished (false) rows, as the assertions below use
        // these two lists.
        db.removeAll(db, db.getDownloads(true));
        db.removeAll(db, db.getDownloads(false));
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Deterministic, so a test can recompute what the server sent. Length is 3000 plus the path
     * length ("/pic.jpg" gives 3008 bytes), and byte i is the path's hash plus i, cut down to a
     * byte.
     */
    private static byte[] content(String path) {
        byte[] body = new byte[3000 + path.length()];
        for (int i = 0; i < body.length; i++) body[i] = (byte) (path.hashCode() + i);
        return body;
    }

    /**
     * Checks the condition before each wait, so it returns at once if the condition already holds.
     * Otherwise it waits 20 ms of real time per round and then runs the looper, so callbacks
     * posted from worker threads get delivered. After 15 s it fails with "timed out".
     */
    private static void await(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Moves the fake clock 100 ms to run delayed posts, with no real waiting.
     */
    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private WebView currentTab() {
        return (WebView) main.findViewById(main.currentTabId);
    }

    /**
     * Builds a row for manager-only tests, with a 10-byte total and empty size and speed texts;
     * these rows are not expected to be fetched.
     */
    private static DownloadTask task(int id, String name, int status) {
        DownloadTask task = new DownloadTask();
        task.setId(id);
        task.setUrl("http://127.0.0.1:1/" + name);
        task.setFilePath(name);
        task.setDir("/tmp");
        task.setTotalBytes(10);
        task.setSizeText("");
        task.setSpeedText("");
        task.setStatus(status);
        return task;
    }

    @Test
    public void savingAnImageLinkDownloadsItIntoTheVaultDownloadsFolder() throws Exception {
        // The target folder has to exist before the download writes into it.
        File dir = new File(main.getFilesDir(), "lockerVault/Downloads");
        dir.mkdirs();
        String url = base + "/pic.jpg";
        WebView tab = currentTab();
        // Intercepting the link opens the action chooser, where item 1 saves the image.
        shadowOf(tab).getWebViewClient().shouldOverrideUrlLoading(tab, url);
        Dialog chooser = ShadowDialog.getLatestDialog();
        ListView actions = (ListView) chooser.findViewById(R.id.lvDirs);
        shadowOf(actions).performItemClick(1); // "Save image"

        final Context app = main.getApplicationContext();
        // The service start comes from a background step, so the test waits until one has been
        // recorded and then consumes it.
        await(() -> shadowOf(main.getApplication()).peekNextStartedService() != null);
        Intent start = shadowOf(main.getApplication()).getNextStartedService();
        assertEquals(DownloadService.class.getName(), start.getComponent().getClassName());
        Robolectric.buildService(DownloadService.class, start).create().startCommand(0, 1);

        await(() -> BookmarkDatabase.getInstance(app).getDownloads(false).size() == 1);
        assertArrayEquals(content("/pic.jpg"), Files.readAllBytes(new File(dir, "pic.jpg").toPath()));
        DownloadTask done = BookmarkDatabase.getInstance(app).getDownloads(false).get(0);
        assertEquals(4, done.getStatus());
        assertTrue(BookmarkDatabase.getInstance(app).getDownloads(true).isEmpty());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The completion notification is posted under the task's id.
        assertEquals("Download Complete", shadowOf(nm).getNotification(done.getId())
                .extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Asking for the same URL again, with the file already saved, only shows a toast.
        shadowOf(tab).getWebViewClient().shouldOverrideUrlLoading(tab, url);
        assertEquals("Download Complate", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadManagerMovesFinishedRowsResumesAndClears() throws Exception {
        BookmarkDatabase db = BookmarkDatabase.getInstance(main);
        // Statuses 2 and 3 are unfinished and appear in DownloadFragment; status 4 is finished and
        // appears in DownloadsFragment.
        db.insertDownload(task(11, "a.mp4", 2));
        db.insertDownload(task(12, "b.mp3", 3));
        db.insertDownload(task(13, "c.jpg", 4));
        main.findViewById(R.id.FLDownload).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        DownloadActivity manager = Robolectric.buildActivity(DownloadActivity.class, open).setup().get();
        settle();
        assertEquals(2, DownloadFragment.instance.recyclerView.getAdapter().getItemCount());
        assertEquals(1, DownloadsFragment.instance.downloads.size());

        // the service reports a.mp4 complete: its row moves to DOWNLOADS
        Intent progress = new Intent(DownloadTask.LABEL_DOWNLOADING);
        // The task travels in the "object of info" extra. The test both broadcasts it and saves
        // it, as the service would.
        progress.putExtra("object of info", task(11, "a.mp4", 4));
        LocalBroadcastManager.getInstance(main).sendBroadcast(progress);
        db.saveDownload(task(11, "a.mp4", 4));
        settle();
        assertEquals(1, DownloadActivity.downloads.size());
        assertEquals(2, DownloadsFragment.instance.downloads.size());

        // Resume the paused b.mp3
        RecyclerView tasks = DownloadFragment.instance.recyclerView;
        // With a.mp4 gone, position 0 is b.mp3; its button starts the service with the task set to
        // status 7.
        tasks.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.BTNDownload).performClick();
        DownloadTask resumed = (DownloadTask) shadowOf(main.getApplication()).getNextStartedService()
                .getSerializableExtra("DownloadInfo");
        assertEquals(12, resumed.getId());
        assertEquals(7, resumed.getStatus());

        // Clear all tasks: rows and records go, and no thread but the downloads' is interrupted
        manager.findViewById(R.id.BTNClearH).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.rlExit).performClick();
        // Thread.interrupted() reads and clears the test thread's flag, so false shows that
        // clearing did not interrupt this thread.
        assertFalse(Thread.interrupted());
        assertEquals(0, DownloadFragment.instance.adapter.getItemCount());
        assertTrue(db.getDownloads(true).isEmpty());

        // Clear one finished row in DOWNLOADS
        settle();
        RecyclerView finished = DownloadsFragment.instance.recyclerView;
        finished.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btnplay).performClick();
        assertEquals(1, DownloadsFragment.instance.downloads.size());
        assertEquals(1, db.getDownloads(false).size());
    }

    /**
     * Sends a progress update the way the service does, then settles so the receivers update the
     * rows.
     */
    private void report(DownloadTask task) {
        Intent progress = new Intent(DownloadTask.LABEL_DOWNLOADING);
        progress.putExtra("object of info", task);
        LocalBroadcastManager.getInstance(main).sendBroadcast(progress);
        settle();
    }

    /** Row buttons follow status changes and recycling; a task finishing out of view still moves to DOWNLOADS. */
    @Test
    public void managerRowsFollowTheirStatusInAndOutOfView() throws Exception {
        // Twenty rows, ids 51 to 70; the first five are running (7) and the rest paused (3).
        BookmarkDatabase db = BookmarkDatabase.getInstance(main);
        for (int id = 51; id <= 70; id++) {
            db.insertDownload(task(id, id + ".mp4", id <= 55 ? 7 : 3));
        }
        main.findViewById(R.id.FLDownload).performClick();
        Robolectric.buildActivity(DownloadActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        settle();
        // A running row's button starts out disabled.
        assertFalse(row(51).findViewById(R.id.BTNDownload).isEnabled());
        report(task(51, "51.mp4", 6)); // the connection failed: Try again
        assertTrue(row(51).findViewById(R.id.BTNDownload).isEnabled());

        RecyclerView tasks = DownloadFragment.instance.recyclerView;
        for (int step = 0; step < 30; step++) { // scrolled rows are recycled for rows of other statuses
            // After each scroll, each visible child is matched to its task by adapter position.
            // Its button must be enabled exactly when that task is not running, which catches a
            // recycled view keeping the enabled state of an earlier row.
            tasks.scrollBy(0, 150);
            for (int i = 0; i < tasks.getChildCount(); i++) {
                View child = tasks.getChildAt(i);
                int status = DownloadActivity.downloads.get(tasks.getChildAdapterPosition(child)).getStatus();
                assertEquals(status != 7, child.findViewById(R.id.BTNDownload).isEnabled());
            }
        }
        // By the end the first rows are off screen, and the visible ones are all paused rows, so
        // every button is enabled.
        assertNull(tasks.findViewHolderForAdapterPosition(1));
        for (int i = 0; i < tasks.getChildCount(); i++) {
            assertTrue(tasks.getChildAt(i).findViewById(R.id.BTNDownload).isEnabled());
        }

        // Task 52 finishes while out of view: the running list drops from 20 to 19 and 52 is added
        // last to the finished list.
        report(task(52, "52.mp4", 4));
        assertEquals(19, DownloadActivity.downloads.size());
        assertEquals(52, DownloadsFragment.instance.downloads.get(DownloadsFragment.instance.downloads.size() - 1).getId());

        // Two taps on one cancel button must remove only one row, 19 going to 18.
        View cancel = tasks.getChildAt(0).findViewById(R.id.btnplay);
        cancel.performClick();
        cancel.performClick(); // a second tap while the row is being removed
        assertEquals(18, DownloadActivity.downloads.size());
    }

    /** A resume answered with the whole file, and a file sent without a length, both end complete and whole. */
    @Test
    public void resumeWithoutRangeSupportAndUnknownLengthComplete() throws Exception {
        // A response length of 0 makes HttpServer send a chunked body with no Content-Length. The
        // longer "/unsized/" prefix takes precedence over "/".
        server.createContext("/unsized/", exchange -> {
            byte[] body = content(exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        File dir = new File(main.getFilesDir(), "lockerVault/Downloads");
        dir.mkdirs();
        // Places the first 1000 bytes on disk as a partial file. The "/" handler ignores Range and
        // sends the whole body with 200, so the result must be exactly the body, not 1000 bytes
        // followed by the whole body.
        byte[] whole = content("/v.mp4");
        Files.write(new File(dir, "v.mp4").toPath(), Arrays.copyOf(whole, 1000));
        DownloadTask partial = task(41, "v.mp4", 7);
        partial.setUrl(base + "/v.mp4");
        partial.setDir(dir.getPath());
        partial.setTotalBytes(whole.length);
        BookmarkDatabase db = BookmarkDatabase.getInstance(main);
        db.insertDownload(partial);
        // The paused task is handed straight to the service in the "DownloadInfo" extra.
        Robolectric.buildService(DownloadService.class, new Intent(main, DownloadService.class).putExtra("DownloadInfo", partial)).create().startCommand(0, 1);
        await(() -> db.getDownloads(false).size() == 1);
        assertArrayEquals(whole, Files.readAllBytes(new File(dir, "v.mp4").toPath()));

        // The task ends by starting the service, which the next two lines pick up and run.
        new DownloadActivity.DownloadStartTask().execute(base + "/unsized/u.mp4", dir.getPath());
        await(() -> shadowOf(main.getApplication()).peekNextStartedService() != null);
        startService();
        await(() -> db.getDownloads(false).size() == 2);
        assertArrayEquals(content("/unsized/u.mp4"), Files.readAllBytes(new File(dir, "u.mp4").toPath()));
    }

    /** The row of the manager's running task with this id. */
    private static View row(int id) {
        // Position in the static list is the adapter position. The method returns null for an
        // unknown id, and it is only used for rows on screen, since an off-screen position has no
        // holder.
        for (int i = 0; i < DownloadActivity.downloads.size(); i++) {
            if (DownloadActivity.downloads.get(i).getId() == id) {
                return DownloadFragment.instance.recyclerView.findViewHolderForAdapterPosition(i).itemView;
            }
        }
        return null;
    }

    /**
     * Each call consumes the oldest recorded service start.
     */
    private void startService() {
        Intent start = shadowOf(main.getApplication()).getNextStartedService();
        Robolectric.buildService(DownloadService.class, start).create().startCommand(0, 1);
    }

    @Test
    public void pauseResumeAndCancelActOnARunningDownload() throws Exception {
        // A fixed seed gives the same 200 KiB on every run.
        byte[] video = new byte[200 * 1024];
        new Random(1).nextBytes(video);
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Without an executor the server handles exchanges on its single dispatcher thread; the
        // pool lets both downloads stream at once.
        slow.setExecutor(Executors.newCachedThreadPool());
        slow.createContext("/", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            // For "bytes=51200-" the non-digits are dropped, giving 51200. The reply is then 206
            // with the remaining length; a request with no Range gets 200 with the whole file.
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            exchange.sendResponseHeaders(range == null ? 200 : 206, video.length - from);
            try (OutputStream out = exchange.getResponseBody()) {
                // Sends 1 KiB every 20 ms, about 4 s for the whole file, which leaves time to
                // pause and cancel mid-transfer.
                for (int i = from; i < video.length; i += 1024) {
                    out.write(video, i, Math.min(1024, video.length - i));
                    out.flush();
                    Thread.sleep(20);
                }
            } catch (InterruptedException ignored) {
            }
        });
        slow.start();
        File dir = new File(main.getFilesDir(), "lockerVault/Downloads");
        dir.mkdirs();
        BookmarkDatabase db = BookmarkDatabase.getInstance(main);
        // Two paused tasks point at the slow server, each writing its own file.
        for (int id : new int[]{21, 22}) {
            DownloadTask task = task(id, id + ".mp4", 3);
            task.setUrl("http://127.0.0.1:" + slow.getAddress().getPort() + "/" + id + ".mp4");
            task.setDir(dir.getPath());
            task.setTotalBytes(video.length);
            db.insertDownload(task);
        }
        main.findViewById(R.id.FLDownload).performClick();
        Robolectric.buildActivity(DownloadActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        settle();
        // Each Resume records a service start, which is run straight away.
        for (int id : new int[]{21, 22}) {
            row(id).findViewById(R.id.BTNDownload).performClick(); // Resume
            startService();
        }
        // Both transfers must be under way before the test pauses and cancels them.
        await(() -> DownloadTask.LABEL_DOWNLOADING.contentEquals(((TextView) row(21).findViewById(R.id.TVStatus)).getText())
                && DownloadTask.LABEL_DOWNLOADING.contentEquals(((TextView) row(22).findViewById(R.id.TVStatus)).getText()));

        File paused = new File(dir, "21.mp4"), cancelled = new File(dir, "22.mp4");
        row(21).findViewById(R.id.BTNDownload).performClick(); // Pause
        row(22).findViewById(R.id.btnplay).performClick(); // Cancel
        await(() -> DownloadTask.LABEL_PAUSED.contentEquals(((TextView) row(21).findViewById(R.id.TVStatus)).getText())
                && !cancelled.exists());
        // A length that stays unchanged over 300 ms of real time shows the transfer stopped, not
        // only its label.
        long length = paused.length();
        Thread.sleep(300);
        assertEquals(length, paused.length());
        assertFalse(cancelled.exists());
        // The cancelled row leaves the list and only 21 remains.
        assertEquals(1, DownloadActivity.downloads.size());

        row(21).findViewById(R.id.BTNDownload).performClick(); // Resume
        startService();
        await(() -> db.getDownloads(false).size() == 1);
        // The paused bytes plus the ranged remainder must rebuild the whole file.
        assertArrayEquals(video, Files.readAllBytes(paused.toPath()));
        slow.stop(0);
    }

    @Test
    public void detectedPageImagesAreSavedIntoTheVault() throws Exception {
        WebView tab = currentTab();
        // The page reports its media through a JS alert carrying JSON; of the three sources, only
        // the two images should count.
        String json = "[{\"src\":\"" + base + "/a.jpg\"},{\"src\":\"" + base + "/b.png\"},{\"src\":\"" + base + "/page.html\"}]";
        shadowOf(tab).getWebChromeClient().onJsAlert(tab, base + "/page.html", json, new JsResult(r -> { }));
        assertEquals("2", ((TextView) main.findViewById(R.id.TVPhotosCounter)).getText().toString());

        main.findViewById(R.id.LLDetectedPhotos).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        ImageListActivity grid = Robolectric.buildActivity(ImageListActivity.class, open).setup().get();
        shadowOf(grid).clickMenuItem(R.id.selectAll);
        shadowOf(grid).clickMenuItem(R.id.downloadSelected);

        await(() -> "Photos saved".equals(ShadowToast.getTextOfLatestToast()));
        File dir = new File(grid.getFilesDir(), "lockerVault/Downloads");
        assertArrayEquals(content("/a.jpg"), Files.readAllBytes(new File(dir, "a.jpg").toPath()));
        assertArrayEquals(content("/b.png"), Files.readAllBytes(new File(dir, "b.png").toPath()));
        // Exactly two files: the HTML source was not fetched.
        assertEquals(2, dir.list().length);

        // the notification's Cancel broadcast reaches PhotoCancelReceiver
        grid.sendBroadcast(new Intent("vault.goldclock.USER_ACTION"));
        // Idling delivers the broadcast to its receiver.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ImageListActivity.cancelled);
    }

    /** A photo that cannot be fetched is reported, not counted as saved. */
    @Test
    public void aPhotoThatCannotBeFetchedIsReportedAsFailed() throws Exception {
        WebView tab = currentTab();
        // The second image comes from port 1, which is expected to fail.
        String json = "[{\"src\":\"" + base + "/a.jpg\"},{\"src\":\"http://127.0.0.1:1/b.jpg\"}]";
        shadowOf(tab).getWebChromeClient().onJsAlert(tab, base + "/page.html", json, new JsResult(r -> { }));
        main.findViewById(R.id.LLDetectedPhotos).performClick();
        ImageListActivity grid = Robolectric.buildActivity(ImageListActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        shadowOf(grid).clickMenuItem(R.id.selectAll);
        shadowOf(grid).clickMenuItem(R.id.downloadSelected);
        // Waits for any toast, then requires the failure message instead of "Photos saved".
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Download Failed", ShadowToast.getTextOfLatestToast());
    }
}
