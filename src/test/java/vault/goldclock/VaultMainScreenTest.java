/*
 * Starts InitialActivity, the vault's album list, over a lockerVault folder in the test app's
 * files directory. The tests cover creating, renaming, deleting and restoring albums, importing
 * files, the prompts, the update check and the ways the vault closes itself. setUp seeds
 * preferences, clears FileUtils.currentPath and registers a fake media provider. That provider
 * lists the paths in photos and records every delete in mediaDeletes. Background tasks report back
 * through the main looper, so the helpers that wait, tap or press always drain it before the test
 * checks the result.
 */
package vault.goldclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import bellatro.lockapps.AppUtils;
import com.custompicturesgallery.NewImageAlbumActivity;
import com.quarato.HideCallback;
import com.quarato.HideResult;
import com.quarato.UnhideTask;
import com.updatecheck.UpdateCheckServer;
import com.valtelor.processes.DeleteFilesTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import media.index.MediaIndexer;

/**
 * The vault's main screen, started as the clock starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class VaultMainScreenTest {
    private Context context;
    private SharedPreferences prefs;
    /**
     * Vault root: each subfolder is an album, and tests create files as vault/Album/name.
     */
    private File vault;
    /**
     * Set only by the update-check test; tearDown closes it.
     */
    private UpdateCheckServer server;
    /**
     * Paths the fake media provider returns as external images; a test fills it before start().
     */
    private final ArrayList<String> photos = new ArrayList<>();
    /**
     * The first selection argument of every delete on the fake media provider, in call order.
     */
    private final ArrayList<String> mediaDeletes = new ArrayList<>();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // "What's new" was seen; the update check goes to the pom's proxy, where nothing answers.
        prefs.edit().putInt("vCode", 1).putBoolean("isRated", true).commit();
        // Static fields outlive each test's application, so a path left by an earlier test would
        // otherwise carry over.
        FileUtils.currentPath = null;
        vault = new File(context.getFilesDir(), "lockerVault");
        // The device's media store, with the photos a test puts there.
        ShadowContentResolver.registerProviderInternal("media", new Provider() {
            // Each row holds one value, the photo path, so the cursor fits a query that asks for a
            // single column. A URI other than external images gets an empty cursor.
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
                MatrixCursor cursor = new MatrixCursor(projection);
                if (uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)) {
                    for (String photo : photos) {
                        cursor.addRow(new Object[]{photo});
                    }
                }
                return cursor;
            }

            public int delete(Uri uri, String selection, String[] args) {
                // args[0] is recorded as the deleted file's path, and the return of 1 reports one
                // row removed.
                mediaDeletes.add(args[0]);
                return 1;
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        // Sets the proxy port to 9, so the port the update-check test pointed at its own server
        // doesn't carry into later tests.
        System.setProperty("http.proxyPort", "9");
        if (server != null) {
            server.close();
        }
    }

    private InitialActivity start() throws Exception {
        final InitialActivity activity = Robolectric.buildActivity(InitialActivity.class).setup().get();
        // albumAdapter is set once the album load has finished, so every test begins from a loaded
        // list.
        await(() -> activity.albumAdapter != null);
        return activity;
    }

    private static void await(Callable<Boolean> done) throws Exception {
        // Polls every 20 ms for up to 15 s, draining the main looper between checks so results
        // posted from background threads arrive. It fails with "timed out" past the deadline. The
        // condition is checked first, so one that is already true returns at once.
        long end = System.currentTimeMillis() + 15000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Runs a view's click animation to its end, which is where InitialActivity acts. */
    private static void click(View view) {
        view.performClick();
        Animation anim = view.getAnimation();
        // Evaluating the animation at time 0 starts it, and at 60 s ends it, well past any click
        // animation. Its end callback therefore fires now instead of waiting on real frames.
        if (anim != null) {
            anim.getTransformation(0, new Transformation());
            anim.getTransformation(60000, new Transformation());
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /**
     * The cast assumes the latest dialog is a support-library AlertDialog.
     */
    private static void press(int button) {
        ((AlertDialog) dialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Taps a row of the lvDirs list in the latest dialog. This list is used for the album
     * long-press menu (0 delete, 1 restore, 2 rename), for choosing a target album (0 new album,
     * then the albums) and for restore targets (0 original path).
     */
    private static void pick(int position) {
        ListView lv = (ListView) dialog().findViewById(R.id.lvDirs);
        lv.performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View item(RecyclerView rv, int position) {
        // Lays out the list at 480×1600 so the RecyclerView binds its first rows. Without a
        // layout, findViewHolderForAdapterPosition returns null.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 1600);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Waits for a hide or restore task's "Task Complete" and taps its OK. */
    private static void finishTask() throws Exception {
        // While the task starts, the latest dialog may still be a different one without tv_finish,
        // so both checks are needed.
        await(() -> dialog().findViewById(R.id.tv_finish) != null
                && dialog().findViewById(R.id.tv_finish).getVisibility() == View.VISIBLE);
        dialog().findViewById(R.id.btn_cancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Creates missing parent folders and writes 5000 zero bytes; the file is returned so calls can
     * be nested.
     */
    private static File write(File file) throws Exception {
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[5000]);
        out.close();
        return file;
    }

    @Test
    public void albumsShowNameCountAndToggleGridAndList() throws Exception {
        write(new File(vault, "Alpha/a.jpg"));
        write(new File(vault, "Alpha/b.jpg"));
        InitialActivity activity = start();
        RecyclerView rv = activity.findViewById(R.id.album_recyclerView);
        // One subfolder holding two files gives one album with the count 2.
        assertEquals(1, rv.getAdapter().getItemCount());
        View card = item(rv, 0);
        assertEquals("Alpha", ((TextView) card.findViewById(R.id.tvAlbumName)).getText().toString());
        assertEquals("(2)", ((TextView) card.findViewById(R.id.tv_count)).getText().toString());
        assertEquals("2 Files", ((TextView) card.findViewById(R.id.tv_files_total)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.tvLoading).getVisibility());

        // The grid toggle sets one span, stores viewType as true and shows each card's
        // linear_layout2 row.
        shadowOf(activity).clickMenuItem(R.id.action_grid);
        assertEquals(1, ((GridLayoutManager) rv.getLayoutManager()).getSpanCount());
        assertTrue(prefs.getBoolean("viewType", false));
        assertEquals(View.VISIBLE, item(rv, 0).findViewById(R.id.linear_layout2).getVisibility());
    }

    @Test
    public void emptyVaultOffersItsButtonAndAlbumsAreCreatedRenamedAndDeleted() throws Exception {
        InitialActivity activity = start();
        TextView empty = activity.findViewById(R.id.tvLoading);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(context.getString(R.string.new_folder), empty.getText().toString());
        View add = activity.findViewById(R.id.btnAddFolder1);
        assertEquals(View.VISIBLE, add.getVisibility());

        click(add);
        ((EditText) dialog().findViewById(R.id.editText1)).setText("trips");
        // The name is stored capitalised: "trips" becomes the folder Trips.
        dialog().findViewById(R.id.rlCreate).performClick();
        assertTrue(new File(vault, "Trips").isDirectory());
        assertEquals(1, activity.albums.size());
        assertEquals(View.GONE, empty.getVisibility());

        // the same name again, and an empty name, are refused
        shadowOf(activity).clickMenuItem(R.id.action_new_folder);
        Dialog again = dialog();
        ((EditText) again.findViewById(R.id.editText1)).setText("Trips");
        again.findViewById(R.id.rlCreate).performClick();
        ((EditText) again.findViewById(R.id.editText1)).setText("  ");
        again.findViewById(R.id.rlCreate).performClick();
        // Both refused attempts leave the dialog open and the album count at 1.
        assertTrue(again.isShowing());
        assertEquals(1, activity.albums.size());

        RecyclerView rv = activity.findViewById(R.id.album_recyclerView);
        // Long-press menu row 2 is rename; the folder and the album entry both take the new name.
        item(rv, 0).performLongClick();
        pick(2);
        ((EditText) dialog().findViewById(R.id.editText1)).setText("Holidays");
        dialog().findViewById(R.id.rlRename).performClick();
        assertTrue(new File(vault, "Holidays").isDirectory());
        assertFalse(new File(vault, "Trips").exists());
        assertEquals("Holidays", activity.albums.get(0).name);

        write(new File(vault, "Holidays/x.jpg"));
        // The file's original location is indexed, so deleting the album must also clear that
        // entry; getOriginalPath then returns "".
        MediaIndexer.getInstance(context).saveOriginalPath("x.jpg", "/sdcard/DCIM");
        item(rv, 0).performLongClick();
        pick(0);
        dialog().findViewById(R.id.rlDelete).performClick();
        // Deletion runs asynchronously, so the test waits for the folder and the album list to
        // empty, then for the add-folder button to return.
        await(() -> !new File(vault, "Holidays").exists() && activity.albums.isEmpty());
        assertEquals("", MediaIndexer.getInstance(context).getOriginalPath("x.jpg"));
        await(() -> activity.findViewById(R.id.btnAddFolder1).getVisibility() == View.VISIBLE);
    }

    @Test
    public void otherFileIsImportedIntoTheChosenAlbumAndItsOriginRecorded() throws Exception {
        new File(vault, "Alpha").mkdirs();
        File original = write(new File(Environment.getExternalStorageDirectory(), "DCIM/pic.jpg"));
        InitialActivity activity = start();
        // The fab opens the add-source dialog. Its Other button starts a chooser only once its
        // click animation ends.
        activity.findViewById(R.id.fab).performClick();
        click(dialog().findViewById(R.id.btnOther));
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(21324, chooser.requestCode);

        // Returning the file URI as the chooser's result opens the album chooser.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(original)));
        pick(1); // "Alpha" (row 0 creates a new album)
        finishTask();

        assertTrue(new File(vault, "Alpha/pic.jpg").exists());
        // The file is moved, not copied: the original is gone and its parent folder is indexed for
        // a later restore.
        assertFalse(original.exists());
        assertEquals(original.getParent(), MediaIndexer.getInstance(context).getOriginalPath("pic.jpg"));
    }

    @Test
    public void cameraShotGoesIntoANewAlbumUnderItsOwnName() throws Exception {
        InitialActivity activity = start();
        activity.findViewById(R.id.fab).performClick();
        click(dialog().findViewById(R.id.btnCamera));
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The camera output is a fixed temporary file under the app's external data folder. The
        // test writes it there, then returns RESULT_OK with no data.
        write(new File(Environment.getExternalStorageDirectory(), "Android/data/vault.goldclock/tmp_image.jpg"));

        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        pick(0);
        ((EditText) dialog().findViewById(R.id.editText1)).setText("camera");
        dialog().findViewById(R.id.rlCreate).performClick();
        finishTask();

        // The shot lands in the new album Camera with a name starting IMG_, not as tmp_image.jpg.
        String[] shots = new File(vault, "Camera").list();
        assertEquals(1, shots.length);
        assertTrue(shots[0].startsWith("IMG_"));
        assertEquals("Camera", activity.albums.get(0).name);
    }

    @Test
    public void galleryPickerHidesPickedPhotosAndTheVaultAddsTheNewAlbum() throws Exception {
        File photo = write(new File(Environment.getExternalStorageDirectory(), "DCIM/beach.jpg"));
        // Listed by the fake media provider, so the picker grid shows it at position 0.
        photos.add(photo.getAbsolutePath());
        InitialActivity activity = start();
        activity.findViewById(R.id.fab).performClick();
        click(dialog().findViewById(R.id.btnPhoto));
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(333, request.requestCode);

        // The picker is built from the intent the vault sent, as the system would start it.
        ActivityController<NewImageAlbumActivity> picker = Robolectric.buildActivity(NewImageAlbumActivity.class, request.intent).setup();
        GridView grid = picker.get().findViewById(R.id.gridView1);
        grid.performItemClick(null, 0, 0);
        shadowOf(picker.get()).clickMenuItem(R.id.action_hide);
        pick(0);
        ((EditText) dialog().findViewById(R.id.editText1)).setText("beach");
        dialog().findViewById(R.id.rlCreate).performClick();
        finishTask();

        assertTrue(picker.get().isFinishing());
        assertTrue(new File(vault, "Beach/beach.jpg").exists());
        // The picker's result carries newDirPath. Passing the result back to the vault appends the
        // new album last.
        Intent result = shadowOf(picker.get()).getResultIntent();
        assertEquals(new File(vault, "Beach").getAbsolutePath(), result.getStringExtra("newDirPath"));
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, result);
        assertEquals("Beach", activity.albums.get(activity.albums.size() - 1).name);
    }

    @Test
    public void albumIsRestoredToItsOriginalFolderAndForgotten() throws Exception {
        File dcim = new File(Environment.getExternalStorageDirectory(), "DCIM");
        write(new File(vault, "Alpha/a.jpg"));
        MediaIndexer.getInstance(context).saveOriginalPath("a.jpg", dcim.getAbsolutePath());
        InitialActivity activity = start();
        RecyclerView rv = activity.findViewById(R.id.album_recyclerView);
        item(rv, 0).performLongClick();
        // Restore lists the indexed original folder as the first target.
        pick(1);
        ListView targets = (ListView) dialog().findViewById(R.id.lvDirs);
        View row = targets.getAdapter().getView(0, null, targets);
        assertEquals("Original Path", ((TextView) row.findViewById(R.id.textView1)).getText().toString());
        assertEquals(dcim.getAbsolutePath(), ((TextView) row.findViewById(R.id.textView2)).getText().toString());
        pick(0);
        finishTask();

        // Restoring there puts the file back in DCIM, removes the emptied album folder and clears
        // the index entry.
        assertTrue(new File(dcim, "a.jpg").exists());
        assertFalse(new File(vault, "Alpha").exists());
        assertEquals("", MediaIndexer.getInstance(context).getOriginalPath("a.jpg"));
        await(() -> activity.albums.isEmpty());
    }

    @Test
    public void whatsNewRatePromptsAndProtectionNotice() throws Exception {
        // vCode 0 brings up what's-new, and rateCount 4 makes the next photo import the fifth.
        prefs.edit().putInt("vCode", 0).putBoolean("isRated", false).putInt("rateCount", 4).commit();
        InitialActivity activity = start();
        Dialog whatsNew = dialog();
        assertNotNull(whatsNew.findViewById(R.id.textView2));
        // After Done, delayed work within 1.1 s starts the recovery email screen and stores vCode
        // as 1.
        whatsNew.findViewById(R.id.rlDone).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(SetEmailActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, prefs.getInt("vCode", 0));

        // the 5th photo import brings the rate alert; "Never" stops it
        activity.onActivityResult(333, Activity.RESULT_OK, new Intent());
        // The rate alert's negative button is Never; it stores neverRate, and the count still
        // reaches 5.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(prefs.getBoolean("neverRate", false));
        assertEquals(5, prefs.getInt("rateCount", 0));
        // on other imports the rate dialog shows until rated
        activity.onActivityResult(444, Activity.RESULT_OK, new Intent());
        // The positive button marks the app as rated, the state setUp seeds for the other tests.
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(prefs.getBoolean("isRated", false));

        shadowOf(activity).clickMenuItem(R.id.action_info);
        assertTrue(dialog().isShowing());
        assertTrue(dialog() instanceof AlertDialog);
    }

    @Test
    public void updateCheckReplyOffersTheUpdate() throws Exception {
        // The local server answers with updateReply(99), which the test expects the app to treat
        // as a newer release.
        server = new UpdateCheckServer(0, UpdateCheckServer.updateReply(99));
        server.start();
        // Pointing http.proxyPort at this server sends the app's check to it.
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        InitialActivity activity = start();
        await(() -> dialog() instanceof AlertDialog);
        AlertDialog offer = (AlertDialog) dialog();
        assertEquals("UPDATE", offer.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // UPDATE opens a store page whose link ends with the app's package id.
        assertTrue(store.getData().toString().endsWith("id=vault.goldclock"));
    }

    @Test
    public void faceDownOpensTheWebsiteAndLeavingForAnotherAppClosesTheVault() throws Exception {
        // Face-down is on with the website action, index 2, and a stored URL.
        prefs.edit().putBoolean("faceDown", true).putInt("selectedPos", 2).putString("URL_Name", "https://example.org/").commit();
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensorManager).addSensor(accelerometer);
        ActivityController<InitialActivity> controller = Robolectric.buildActivity(InitialActivity.class).setup();
        InitialActivity activity = controller.get();
        // A z value of -9.5, close to -g, counts as face-down. No click is needed here because
        // faceDown is already stored as true.
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{0f, 0f, -9.5f}).build());
        Intent site = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse("https://example.org/"), site.getData());

        UsageStatsManager usage = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        // Another app comes to the foreground and then the vault stops; the close happens later,
        // so await polls for it.
        shadowOf(usage).addEvent("com.other.app", System.currentTimeMillis(), UsageEvents.Event.MOVE_TO_FOREGROUND);
        controller.pause().stop();
        await(() -> activity.isFinishing());
    }

    @Test
    public void withoutUsageAccessTheVaultClosesWhenTheScreenGoesOffAndWhenTheAppIsLeft() throws Exception {
        // Clears AppUtils' static record of the last foreground package and event time, so events
        // from earlier tests don't decide this one.
        for (String name : new String[]{"lastForegroundPackage", "lastEventTime"}) {
            Field field = AppUtils.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, name.equals("lastEventTime") ? (Object) 0L : null);
        }
        PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        ActivityController<InitialActivity> screenOff = Robolectric.buildActivity(InitialActivity.class).setup();
        // The screen is off when the vault stops, so it closes without any usage data.
        shadowOf(power).setIsInteractive(false);
        screenOff.pause().stop();
        await(() -> screenOff.get().isFinishing());

        shadowOf(power).setIsInteractive(true);
        ActivityController<InitialActivity> left = Robolectric.buildActivity(InitialActivity.class).setup();
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.pid = android.os.Process.myPid();
        // Reports this process as cached, meaning not in the foreground, so stopping the vault
        // counts as leaving the app.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(process));
        left.pause().stop();
        await(() -> left.get().isFinishing());
    }

    @Test
    public void resultsWithoutDataAndSingleFileRestoresAreNotFailures() throws Exception {
        InitialActivity activity = start();
        // the music screen left with no data
        activity.onActivityResult(784, Activity.RESULT_OK, null);

        File hidden = write(new File(vault, "Alpha/note.txt"));
        // The restored file is expected in FileUtils.lastPath, which the test points at the Music
        // folder.
        FileUtils.lastPath = new File(Environment.getExternalStorageDirectory(), "Music").getAbsolutePath();
        final ArrayList<ArrayList<String>> failed = new ArrayList<>();
        new UnhideTask(activity, new ArrayList<>(Arrays.asList(hidden.getAbsolutePath())), false, new HideCallback() {
            public void onHideStarted() {
            }

            public void onFileHidden(String path) {
            }

            // Records resultPaths; an empty list means the single-file restore reported no
            // failure.
            public void onHideFinished(HideResult result, int ok, int fail, ArrayList<String> hiddenPaths, ArrayList<String> resultPaths) {
                failed.add(resultPaths);
            }
        }, new File(vault, "Alpha").getAbsolutePath(), "").execute();
        finishTask();
        assertTrue(new File(FileUtils.lastPath, "note.txt").exists());
        assertEquals(0, failed.get(0).size());
    }

    @Test
    public void sdCardOriginalsLoseOnlyTheirOwnMediaRows() throws Exception {
        final ArrayList<String> deleted = new ArrayList<>();
        // The card's document tree: ABCD-1234:Music holds a.mp3 (read-only) and b.mp3.
        ContentProvider tree = new Provider() {
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
                // For these document URIs the fourth path segment is the document id. Five
                // segments mean a children query under the tree.
                String doc = uri.getPathSegments().get(3);
                MatrixCursor cursor = new MatrixCursor(projection);
                if (uri.getPathSegments().size() == 5) {
                    // The root ABCD-1234: holds Music, and any other folder holds a.mp3 and b.mp3.
                    // So Films lists the same two files, and c.mp4 is not among them.
                    for (String child : doc.endsWith(":") ? new String[]{doc + "Music"} : new String[]{doc + "/a.mp3", doc + "/b.mp3"}) {
                        cursor.addRow(new Object[]{child});
                    }
                } else {
                    // A single document returns its name after the last ':' or '/':
                    // ABCD-1234:Music gives Music, and ABCD-1234:Music/b.mp3 gives b.mp3.
                    cursor.addRow(new Object[]{doc.substring(doc.replace(':', '/').lastIndexOf('/') + 1)});
                }
                return cursor;
            }

            // Document deletes arrive through call() with the document's URI in EXTRA_URI. a.mp3
            // throws, standing for a read-only file, and every other delete is recorded.
            public Bundle call(String method, String arg, Bundle extras) {
                String doc = DocumentsContract.getDocumentId((Uri) extras.getParcelable(DocumentsContract.EXTRA_URI));
                if (doc.endsWith("a.mp3")) {
                    throw new IllegalStateException("read-only");
                }
                deleted.add(doc);
                return null;
            }
        };
        ProviderInfo info = new ProviderInfo();
        info.authority = "com.android.externalstorage.documents";
        // attachInfo gives the provider its context and authority before it is registered under
        // the external-storage documents authority.
        tree.attachInfo(context, info);
        ShadowContentResolver.registerProviderInternal(info.authority, tree);
        InitialActivity activity = start();
        final ArrayList<Boolean> done = new ArrayList<>();
        // %3A decodes to ':', so the tree root is ABCD-1234:, and paths under /storage/ABCD-1234
        // map into it.
        new DeleteFilesTask(activity, new ArrayList<>(Arrays.asList("/storage/ABCD-1234/Music/b.mp3", "/storage/ABCD-1234/Music/a.mp3")),
                Uri.parse("content://com.android.externalstorage.documents/tree/ABCD-1234%3A"), done::add)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        await(() -> !done.isEmpty());
        // Only b.mp3 leaves the tree and only its path leaves the media store. a.mp3's failure
        // makes the task report false.
        assertEquals(Arrays.asList("ABCD-1234:Music/b.mp3"), deleted);
        assertEquals(Arrays.asList("/storage/ABCD-1234/Music/b.mp3"), mediaDeletes);
        assertEquals(Arrays.asList(false), done);
        // A folder missing from the tree fails its own original only; the others are still deleted.
        new DeleteFilesTask(activity, new ArrayList<>(Arrays.asList("/storage/ABCD-1234/Films/c.mp4", "/storage/ABCD-1234/Music/b.mp3")),
                Uri.parse("content://com.android.externalstorage.documents/tree/ABCD-1234%3A"), done::add)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        await(() -> done.size() == 2);
        // b.mp3 is deleted again in the second run, and the result is still false because c.mp4
        // has no document.
        assertEquals(Arrays.asList("ABCD-1234:Music/b.mp3", "ABCD-1234:Music/b.mp3"), deleted);
        assertEquals(Arrays.asList(false, false), done);
    }

    @Test
    public void renameTheFolderCanNotTakeKeepsTheAlbum() throws Exception {
        new File(vault, "Trips").mkdirs();
        InitialActivity activity = start();
        item(activity.findViewById(R.id.album_recyclerView), 0).performLongClick();
        pick(2);
        Dialog rename = dialog();
        ((EditText) rename.findViewById(R.id.editText1)).setText("Trips/2024");
        // A name containing a slash is refused: Trips stays a folder, the album keeps its name and
        // the dialog stays open.
        rename.findViewById(R.id.rlRename).performClick();
        assertTrue(new File(vault, "Trips").isDirectory());
        assertEquals("Trips", activity.albums.get(0).name);
        assertTrue(rename.isShowing());
    }

    /** A content provider that only answers what a test overrides. */
    private abstract static class Provider extends ContentProvider {
        /**
         * Returning true marks the provider as created. query stays abstract, so each test
         * supplies its own answer.
         */
        public boolean onCreate() {
            return true;
        }

        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        /**
         * Unless a test overrides it, a delete reports that no rows were removed.
         */
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
