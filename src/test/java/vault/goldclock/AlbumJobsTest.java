/*
 * Drives the vault's album, picture viewer, slideshow, video player, music import, note editor and
 * move screens under Robolectric, using real files in the app's files directory as fixtures. Each
 * test writes files with chosen modification times, starts an activity with the intent extras that
 * screen reads, acts on its views or menu items, and then checks the files on disk, the next
 * started intent or the static album adapter. Work finished on background threads is awaited by
 * repeatedly idling the main looper. A stub content provider registered under the "media"
 * authority stands in for the device's audio list, and its static rows must be set before a screen
 * queries it.
 */
package vault.goldclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import app.adapter.SongAdapter;
import media.index.MediaIndexer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class AlbumJobsTest {

    /**
     * Application context from Robolectric, reused for intents, preferences and the indexer.
     */
    private Context context;
    /**
     * The album folder every test fills: files/lockerVault/Holiday.
     */
    private File album;

    @Before
    public void setUp() throws IOException {
        // mkdirs creates both lockerVault and Holiday, so tests that use album.getParentFile() as
        // the vault root find it already in place.
        context = RuntimeEnvironment.getApplication();
        album = new File(context.getFilesDir(), "lockerVault/Holiday");
        album.mkdirs();
    }


    /**
     * Writes the file's own name as its content, so every fixture is non-empty and distinct, then
     * sets its modification time; the album sorts by that time, so 4000000 comes before 3000000
     * and 2000000.
     */
    private File file(File dir, String name, long modified) throws IOException {
        File f = new File(dir, name);
        FileOutputStream out = new FileOutputStream(f);
        out.write(name.getBytes());
        out.close();
        f.setLastModified(modified);
        return f;
    }

    /** Runs the main looper until the condition holds, for work finished on background threads. */
    private void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // Gives up after 400 rounds of 30 ms, about 12 seconds, then lets the final assertTrue
        // fail; idling after each sleep runs the callbacks that background work posted to the main
        // thread.
        for (int i = 0; i < 400 && !condition.call(); i++) {
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.call());
    }

    /**
     * fromFake false opens the album as a normal vault album; setup() drives create, start and
     * resume, so the list is filled before this returns.
     */
    private ViewAlbActivity openAlbum() {
        Intent intent = new Intent(context, ViewAlbActivity.class);
        intent.putExtra("path", album.getAbsolutePath());
        intent.putExtra("fromFake", false);
        return Robolectric.buildActivity(ViewAlbActivity.class, intent).setup().get();
    }

    /**
     * Returns the item view shown at an adapter position, for clicks and long clicks on album
     * rows.
     */
    private View row(ViewAlbActivity activity, int position) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recyclerView);
        // A RecyclerView creates no view holders until it is measured and laid out; the 4000 px
        // height keeps every fixture row on screen, so findViewHolderForAdapterPosition does not
        // return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void albumListsFilesNewestFirstAndOpensEachByType() throws Exception {
        File pic = file(album, "beach.jpg", 4000000L);
        File video = file(album, "clip.mp4", 3000000L);
        File note = file(album, "list.txt", 2000000L);
        ViewAlbActivity activity = openAlbum();
        // Three files give three rows; row 0 is the newest file, beach.jpg at 4000000.
        assertEquals(3, ViewAlbActivity.adapter.getItemCount());
        assertEquals(pic.getAbsolutePath(), ViewAlbActivity.adapter.getItems().get(0).path);

        row(activity, 0).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ViewPicActivity.class.getName(), next.getComponent().getClassName());
        // The picture viewer gets the album position (0) and the album path, not the file path.
        assertEquals(0, next.getIntExtra("p", -1));
        assertEquals(album.getAbsolutePath(), next.getStringExtra("currentPath"));

        row(activity, 1).performClick();
        next = shadowOf(activity).getNextStartedActivity();
        assertEquals(VidPlayerActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(video.getAbsolutePath(), next.getStringExtra("videoPath"));
        // The video player gets the file path plus its album position, 1 here.
        assertEquals(1, next.getIntExtra("index", -1));

        row(activity, 2).performClick();
        next = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditNoteActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(note.getAbsolutePath(), next.getStringExtra("filePath"));
    }

    /** Taps the OK that ends a hide or unhide task's progress dialog once the task is done. */
    private void confirmTaskDialog() throws Exception {
        waitFor(() -> "OK".equals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel)).getText().toString()));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void selectionInTheAlbumIsDeletedOrHandedToTheMoveScreen() throws Exception {
        File pic = file(album, "beach.jpg", 4000000L);
        File video = file(album, "clip.mp4", 3000000L);
        ViewAlbActivity activity = openAlbum();
        // A long click on row 1, clip.mp4, starts selection mode, which the action bar title
        // counts.
        row(activity, 1).performLongClick();
        assertEquals("1 selected", activity.getSupportActionBar().getTitle().toString());
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_move));
        Intent move = shadowOf(activity).getNextStartedActivity();
        assertEquals(FileMoveActivity.class.getName(), move.getComponent().getClassName());
        // The move screen gets only the selected paths plus the folder they come from.
        assertEquals(video.getAbsolutePath(), move.getStringArrayListExtra("listItems").get(0));
        assertEquals(album.getAbsolutePath(), move.getStringExtra("srcFolder"));

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_select_all));
        assertEquals(2, ViewAlbActivity.adapter.getSelectedPaths().size());
        // rlDelete confirms the dialog; the checks that follow run with no waiting, so this
        // deletion is expected to finish on the main thread before the click returns.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_delete));
        ShadowDialog.getLatestDialog().findViewById(R.id.rlDelete).performClick();
        assertFalse(pic.exists());
        assertFalse(video.exists());
        assertEquals(0, ViewAlbActivity.adapter.getItemCount());
    }

    /**
     * albumPosition counts every album entry, and play true asks the viewer to start a slideshow
     * at once.
     */
    private ViewPicActivity openPicture(int albumPosition, boolean play) {
        Intent intent = new Intent(context, ViewPicActivity.class);
        intent.putExtra("p", albumPosition);
        intent.putExtra("currentPath", album.getAbsolutePath());
        intent.putExtra("play", play);
        return Robolectric.buildActivity(ViewPicActivity.class, intent).setup().get();
    }

    @Test
    public void pictureViewerDeletesThePictureShownAndTheAlbumDropsThatEntry() throws Exception {
        file(album, "first.jpg", 4000000L);
        file(album, "clip.mp4", 3000000L);
        File last = file(album, "last.jpg", 2000000L);
        // The album is opened first so its static adapter exists when the viewer deletes a picture
        // and the album drops that entry.
        openAlbum();
        ViewPicActivity viewer = openPicture(2, false);
        // The viewer pages only pictures: album [first.jpg, clip.mp4, last.jpg] makes album
        // position 2 the second picture, pager item 1.
        assertEquals(1, viewer.viewPager.getCurrentItem());
        assertEquals("last.jpg", ((TextView) viewer.findViewById(R.id.tv_imagename)).getText().toString());

        viewer.findViewById(R.id.flShare).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.rlIntent).performClick();
        Intent chooser = shadowOf(viewer).getNextStartedActivity();
        // The chooser wraps the send intent in EXTRA_INTENT, and that intent carries the shared
        // Uri in EXTRA_STREAM.
        Uri shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        // The picture is shared through a content Uri with this authority, not as a bare file
        // path.
        assertEquals("vault.goldclock.VidPlayerActivity", shared.getAuthority());

        viewer.findViewById(R.id.btnDelete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.rlDelete).performClick();
        // Deleting from the viewer finishes off the main thread, so the test waits for the viewer
        // to close before it looks at the disk.
        waitFor(() -> viewer.isFinishing());
        assertFalse(last.exists());
        // Two entries remain, and clip.mp4 has moved up to position 1 in place of last.jpg.
        assertEquals(2, ViewAlbActivity.adapter.getItemCount());
        assertTrue(ViewAlbActivity.adapter.getItems().get(1).path.endsWith("clip.mp4"));
    }

    @Test
    public void pictureUnhidesIntoItsOriginalFolder() throws Exception {
        file(album, "first.jpg", 4000000L);
        File pic = file(album, "cat.jpg", 3000000L);
        File dcim = new File(Environment.getExternalStorageDirectory(), "DCIM");
        // Records DCIM as cat.jpg's original folder, so the unhide dialog can offer it.
        MediaIndexer.getInstance(context).saveOriginalPath("cat.jpg", dcim.getAbsolutePath());
        // An empty audio list is served under "media", so any query this flow makes there returns
        // a cursor with no rows.
        AudioProvider.rows = new String[0][];
        Robolectric.setupContentProvider(AudioProvider.class, "media");
        openAlbum();
        ViewPicActivity viewer = openPicture(1, false);
        // Export unhides: rlDelete confirms, and choice 0 in the folder list is expected to be the
        // recorded DCIM folder.
        viewer.findViewById(R.id.btnExport).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.rlDelete).performClick();
        ListView choices = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lvDirs);
        choices.performItemClick(null, 0, 0);
        confirmTaskDialog();
        assertTrue(new File(dcim, "cat.jpg").exists());
        assertFalse(pic.exists());
        // Only first.jpg is left in the album after cat.jpg moves out.
        assertEquals(1, ViewAlbActivity.adapter.getItemCount());
    }

    @Test
    public void slideshowUsesTheViewerSettingsAndStepsOnePicturePerTick() throws Exception {
        // The settings screen stores each control's value in default shared preferences; the main
        // looper is idled before the stored values are read.
        PictureViewerSettings settings = Robolectric.buildActivity(PictureViewerSettings.class).setup().get();
        ((SeekBar) settings.findViewById(R.id.sbInterval)).setProgress(0);
        ((Spinner) settings.findViewById(R.id.spTransition)).setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        // SeekBar progress 0 is stored as interval 1, one more than the progress.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(context).getInt("interval", 0));
        // The transition spinner stores its selected index unchanged, 2 here.
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(context).getInt("trans", 0));

        file(album, "a.jpg", 4000000L);
        file(album, "b.jpg", 3000000L);
        file(album, "c.jpg", 2000000L);
        openAlbum();
        // Taken just before the viewer starts, so the scheduled time of the final tick can be
        // measured from it.
        long start = System.currentTimeMillis();
        ViewPicActivity viewer = openPicture(0, true);
        // Transition index 2 from the settings is expected to give an AccordionTransformer as the
        // pager's transformer.
        assertTrue(viewer.pageTransformer instanceof com.d.a.AccordionTransformer);
        // While the show runs the pause button is visible; the play button coming back marks its
        // end.
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.btnPause).getVisibility());
        // Ticks come every 800 ms, each one shows the next picture, and the fourth finds no more:
        // the show ends on the tick planned 3.2 s after it started (4.8 s if a tick were lost).
        waitFor(() -> viewer.findViewById(R.id.btnPlay).getVisibility() == View.VISIBLE);
        // 4700 ms lies between the 3200 ms of an unbroken run and the 4800 ms that one lost tick
        // would take, so a missed tick fails this check.
        assertTrue(viewer.slideshowTask.scheduledExecutionTime() - start < 4700);
        // The show stops on the last of the three pictures, index 2.
        assertEquals(2, viewer.viewPager.getCurrentItem());
    }

    @Test
    public void slideshowStopsWhenTheViewerIsLeftWithBack() throws Exception {
        // Interval 1 is the same setting the previous test reached through the settings screen.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("interval", 1).commit();
        file(album, "a.jpg", 4000000L);
        file(album, "b.jpg", 3000000L);
        openAlbum();
        Intent intent = new Intent(context, ViewPicActivity.class).putExtra("p", 0)
                .putExtra("currentPath", album.getAbsolutePath()).putExtra("play", true);
        ActivityController<ViewPicActivity> controller = Robolectric.buildActivity(ViewPicActivity.class, intent).setup();
        ViewPicActivity viewer = controller.get();
        viewer.onBackPressed();
        // The activity is taken through pause, stop and destroy after back, as the system would do
        // on leaving it.
        controller.pause().stop().destroy();
        // 1200 ms is longer than one tick of interval 1, so a timer still running after back would
        // have moved the pager off picture 0 by now.
        Thread.sleep(1200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, viewer.viewPager.getCurrentItem());
    }

    /**
     * Index 0 and the album path go with the video path, the same extras the album sends for a
     * video row.
     */
    private VidPlayerActivity openVideo(File video) {
        Intent intent = new Intent(context, VidPlayerActivity.class);
        intent.putExtra("videoPath", video.getAbsolutePath());
        intent.putExtra("index", 0);
        intent.putExtra("currentPath", album.getAbsolutePath());
        return Robolectric.buildActivity(VidPlayerActivity.class, intent).setup().get();
    }

    /**
     * Returns the view's rectangle in window coordinates, so views with different parents can be
     * tested for overlap.
     */
    private static android.graphics.Rect bounds(Activity activity, int id) {
        View view = activity.findViewById(id);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return new android.graphics.Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
    }

    @Test
    public void videoPlaysAndShareHandsOutAContentUri() throws Exception {
        File video = file(album, "clip.mp4", 3000000L);
        // The shadow player only plays data sources it knows; this one is built from the plain
        // file path, with a 5000 ms duration and no preparation delay, to match the source the
        // player is given.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, Uri.parse(video.getAbsolutePath())), new ShadowMediaPlayer.MediaInfo(5000, 0));
        VidPlayerActivity player = openVideo(video);
        Dialog help = ShadowDialog.getLatestDialog();
        // button1 on the first-run help dialog stores showVideoDialog as false, so the dialog is
        // not shown again.
        help.findViewById(R.id.button1).performClick();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("showVideoDialog", true));
        waitFor(() -> player.videoPlayer.isPlaying());
        // the top bar: nothing lies over BACK or the title
        int[] bar = {R.id.btnBack, R.id.tvTitle, R.id.btnShare, R.id.btnUnhide, R.id.btnOpenWith};
        // Each pair is checked once, with b above a: five views give ten pairs.
        for (int a = 0; a < bar.length; a++)
            for (int b = a + 1; b < bar.length; b++)
                assertFalse(android.graphics.Rect.intersects(bounds(player, bar[a]), bounds(player, bar[b])));

        player.findViewById(R.id.btnShare).performClick();
        // Opening the share dialog pauses playback.
        assertFalse(player.videoPlayer.isPlaying());
        ShadowDialog.getLatestDialog().findViewById(R.id.rlIntent).performClick();
        Intent chooser = shadowOf(player).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The wrapped intent is an ACTION_SEND carrying a content Uri with the same authority the
        // picture viewer uses.
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("vault.goldclock.VidPlayerActivity", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());
    }

    @Test
    public void unplayableVideoOffersAnotherPlayerOrCloses() throws Exception {
        File video = file(album, "broken.mp4", 3000000L);
        // Any attempt to use this data source throws the IOException, so the player fails on
        // start.
        ShadowMediaPlayer.addException(DataSource.toDataSource(context, Uri.parse(video.getAbsolutePath())), new IOException("bad file"));
        // Turning the help dialog off makes the latest dialog the one offered on failure.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("showVideoDialog", false).commit();
        VidPlayerActivity player = openVideo(video);
        Dialog offer = ShadowDialog.getLatestDialog();
        assertNotNull(offer.findViewById(R.id.rlIntent));
        // rlCancel on that dialog closes the player instead of handing the file to another app.
        offer.findViewById(R.id.rlCancel).performClick();
        assertTrue(player.isFinishing());
    }

    /** The device's audio as the MediaStore serves it. */
    public static class AudioProvider extends ContentProvider {
        /**
         * Each row is {title, file path}; shared by all instances and by every test that registers
         * the provider, and it must be set before the first query.
         */
        static String[][] rows;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Builds a fresh cursor on each query and ignores the projection, selection and sort
            // order, so any filtering happens in the calling screen.
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "album_id", "title", "_data", "duration"});
            for (int i = 0; i < rows.length; i++)
                cursor.addRow(new Object[]{i, 7, rows[i][0], rows[i][1], 61000});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // The write and type calls only satisfy ContentProvider: nothing is stored and no rows
            // are ever reported as changed.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * The Music folder that songList fills, kept for the assertions that follow.
     */
    private File music;

    /** Two songs on the device, listed by the music screen as started with the given extras. */
    private RecyclerView songList(Intent intent) throws Exception {
        music = new File(Environment.getExternalStorageDirectory(), "Music");
        music.mkdirs();
        // Both songs carry modification time 1000 and are served in this order, Morning Song
        // first.
        AudioProvider.rows = new String[][]{{"Morning Song", file(music, "morning.mp3", 1000L).getAbsolutePath()},
                {"Night Tune", file(music, "night.mp3", 1000L).getAbsolutePath()}};
        // Registers the stub under the "media" authority so the music screen's query reaches it.
        Robolectric.setupContentProvider(AudioProvider.class, "media");
        ListMusicActivity activity = Robolectric.buildActivity(ListMusicActivity.class, intent).setup().get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recyclerView);
        // Lays the list out so its first rows have view holders; an 800 px height is enough for
        // two songs.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    @Test
    public void musicFromTheDeviceIsSearchedSelectedAndHiddenIntoTheOpenAlbum() throws Exception {
        Intent intent = new Intent(context, ListMusicActivity.class);
        // fromAlbum with currentPath means songs are hidden straight into this album, with no
        // folder choice.
        intent.putExtra("fromAlbum", true);
        intent.putExtra("currentPath", album.getAbsolutePath());
        RecyclerView list = songList(intent);
        ListMusicActivity activity = (ListMusicActivity) list.getContext();
        assertEquals("Morning Song", ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tvName)).getText().toString());

        // The query is matched regardless of case: "NIGHT" keeps only Night Tune.
        activity.onQueryTextChange("NIGHT");
        assertEquals(1, list.getAdapter().getItemCount());
        // An empty query brings both songs back; the list is laid out again because the filtered
        // data replaced the view holders.
        activity.onQueryTextChange("");
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Clicking a row selects it and does not play it, so the adapter reports morning.mp3's
        // path.
        assertEquals(new File(music, "morning.mp3").getAbsolutePath(), ((SongAdapter) list.getAdapter()).getSelectedPaths().get(0));

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_lock));
        confirmTaskDialog();
        assertTrue(new File(album, "morning.mp3").exists());
        // Only the selected song leaves the Music folder; night.mp3 stays where it was.
        assertFalse(new File(music, "morning.mp3").exists());
        assertTrue(new File(music, "night.mp3").exists());
        assertTrue(activity.isFinishing());
        // The screen closes with RESULT_OK once the hide task is confirmed.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void musicImportedFromTheVaultScreenGoesToTheAlbumChosen() throws Exception {
        // No fromAlbum extra here, so the target is picked from a folder list that starts at this
        // vault root.
        FileUtils.currentPath = album.getParent();
        RecyclerView list = songList(new Intent(context, ListMusicActivity.class));
        ListMusicActivity activity = (ListMusicActivity) list.getContext();
        // Row 1 is Night Tune.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_lock));
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lvDirs)).performItemClick(null, 1, 1);
        confirmTaskDialog();
        // Folder list position 1 is expected to lead to the Holiday album.
        assertTrue(new File(album, "night.mp3").exists());
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void noteIsCreatedRefusedWhenEmptyAndSaved() throws Exception {
        // The note file does not exist yet; opening the editor creates it.
        File note = new File(album, "Shopping.txt");
        Intent intent = new Intent(context, EditNoteActivity.class);
        intent.putExtra("filePath", note.getAbsolutePath());
        EditNoteActivity activity = Robolectric.buildActivity(EditNoteActivity.class, intent).setup().get();
        assertTrue(note.exists());
        // The title is the file name without its .txt ending.
        assertEquals("Shopping", activity.getSupportActionBar().getTitle().toString());

        // Saving with empty text is refused: the editor stays open.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        assertFalse(activity.isFinishing());

        ((EditText) activity.findViewById(R.id.etText)).setText("milk\nbread");
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        // The text is written exactly as typed, with the line break and no trailing newline.
        assertEquals("milk\nbread", new String(Files.readAllBytes(note.toPath())));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void filesMoveToAnotherAlbumPickedFromTheFolderGrid() throws Exception {
        File root = album.getParentFile();
        File work = new File(root, "Work");
        work.mkdirs();
        // A plain file in the vault root must not appear among the target folders.
        file(root, "stray.dat", 1000L);
        File pic = file(album, "beach.jpg", 4000000L);
        // The move screen lists folders found under this root.
        FileUtils.currentPath = root.getAbsolutePath();
        ArrayList<String> moving = new ArrayList<>();
        moving.add(pic.getAbsolutePath());
        Intent intent = new Intent(context, FileMoveActivity.class);
        intent.putStringArrayListExtra("listItems", moving);
        intent.putExtra("srcFolder", album.getAbsolutePath());
        FileMoveActivity activity = Robolectric.buildActivity(FileMoveActivity.class, intent).setup().get();
        GridView grid = (GridView) activity.findViewById(R.id.gridView1);
        waitFor(() -> grid.getAdapter() != null);
        // Only Holiday and Work are shown; stray.dat is left out.
        assertEquals(2, grid.getAdapter().getCount());
        // The grid order is not fixed by the test, so the Work entry is found by name.
        int target = "Work".equals(((app.adapter.FolderItem) grid.getAdapter().getItem(0)).name) ? 0 : 1;

        grid.performItemClick(grid.getAdapter().getView(target, null, grid), target, target);
        // rlDelete confirms the move into the picked folder; the screen then finishes off the main
        // thread.
        ShadowDialog.getLatestDialog().findViewById(R.id.rlDelete).performClick();
        waitFor(() -> activity.isFinishing());
        assertTrue(new File(work, "beach.jpg").exists());
        assertFalse(pic.exists());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void sameNamedSongsFromTwoFoldersAreBothHiddenAndEachUnhidesToItsFolder() throws Exception {
        File music = new File(Environment.getExternalStorageDirectory(), "Music");
        File download = new File(Environment.getExternalStorageDirectory(), "Download");
        music.mkdirs();
        download.mkdirs();
        // Two songs share the title and file name but lie in different folders.
        AudioProvider.rows = new String[][]{{"Song", file(music, "song.mp3", 1000L).getAbsolutePath()},
                {"Song", file(download, "song.mp3", 1000L).getAbsolutePath()}};
        Robolectric.setupContentProvider(AudioProvider.class, "media");
        Intent intent = new Intent(context, ListMusicActivity.class).putExtra("fromAlbum", true).putExtra("currentPath", album.getAbsolutePath());
        ListMusicActivity activity = Robolectric.buildActivity(ListMusicActivity.class, intent).setup().get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recyclerView);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_lock));
        confirmTaskDialog();
        assertTrue(new File(album, "song.mp3").exists());
        // The second copy gets "(1)" before the extension, so neither hidden file overwrites the
        // other.
        assertTrue(new File(album, "song(1).mp3").exists());

        // the second copy goes back to the folder it came from
        ViewAlbActivity albumScreen = openAlbum();
        // Both album entries have the same modification time, so the row of song(1).mp3 is found
        // by path rather than by a fixed position.
        row(albumScreen, ViewAlbActivity.adapter.getItems().get(0).path.endsWith("song(1).mp3") ? 0 : 1).performLongClick();
        albumScreen.onOptionsItemSelected(new RoboMenuItem(R.id.action_unhide));
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lvDirs)).performItemClick(null, 0, 0);
        confirmTaskDialog();
        // Choice 0 is expected to be the folder this copy came from, Download, and the file keeps
        // its "(1)" name there.
        assertTrue(new File(download, "song(1).mp3").exists());
        // The copy that was not selected stays hidden in the album.
        assertTrue(new File(album, "song.mp3").exists());
    }

    @Test
    public void moveScreenOfAVaultNotYetMadeSaysNoFolders() throws Exception {
        // With no vault root, fromFake and an empty selection, the folder search finds nothing.
        FileUtils.currentPath = null;
        Intent intent = new Intent(context, FileMoveActivity.class);
        intent.putStringArrayListExtra("listItems", new ArrayList<String>());
        intent.putExtra("srcFolder", album.getAbsolutePath());
        intent.putExtra("fromFake", true);
        FileMoveActivity activity = Robolectric.buildActivity(FileMoveActivity.class, intent).setup().get();
        // The loading label changes to "No Folders" once the background search ends.
        waitFor(() -> "No Folders".equals(((TextView) activity.findViewById(R.id.tvLoading)).getText().toString()));
    }

    @Test
    public void filesMoveToAFolderOnAnotherVolume() throws Exception {
        // /dev/shm is usually a separate RAM filesystem on Linux, so the move leaves the
        // filesystem holding the app's files directory.
        File shm = new File("/dev/shm");
        File other = Files.createTempDirectory(shm.toPath(), "Work").toFile();
        File pic = file(album, "beach.jpg", 4000000L);
        final ArrayList<String> done = new ArrayList<>();
        ArrayList<String> moving = new ArrayList<>();
        moving.add(pic.getAbsolutePath());
        // The mover is called directly with the album activity, the album name, the target folder
        // and the paths; it reports completion through the callback, not by closing a screen.
        new com.valtelor.processes.FileMover(openAlbum(), "Holiday", other.getAbsolutePath(), moving).moveFiles(done::add);
        waitFor(() -> !done.isEmpty());
        assertTrue(new File(other, "beach.jpg").exists());
        assertFalse(pic.exists());
        // The temp folder lies outside Robolectric's per-test directories, so the test deletes it
        // itself.
        org.apache.commons.io.FileUtils.deleteQuietly(other);
    }

    @Test
    public void noteThatCanNotBeWrittenKeepsTheEditorOpen() throws Exception {
        File notes = new File(album.getParentFile(), "Notes");
        notes.mkdirs();
        Intent intent = new Intent(context, EditNoteActivity.class).putExtra("filePath", new File(notes, "Todo.txt").getAbsolutePath());
        EditNoteActivity activity = Robolectric.buildActivity(EditNoteActivity.class, intent).setup().get();
        // The note's folder is removed after the editor opened, so the save has no folder to write
        // into.
        org.apache.commons.io.FileUtils.deleteDirectory(notes);
        ((EditText) activity.findViewById(R.id.etText)).setText("eggs");
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        // A failed write is expected to leave the editor open, just as a refused empty save does.
        assertFalse(activity.isFinishing());
    }
}
