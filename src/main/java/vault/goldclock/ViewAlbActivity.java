/*
 * Shows the files of one album folder in a grid and turns taps, long presses and menu choices into
 * actions on them. onCreate reads the folder from the intent and loadFiles rebuilds the items
 * list, which the adapter reads by reference, then clears the selection and reapplies the layout.
 * Deleting, restoring and every result from an activity started here end in another loadFiles, so
 * the screen always re-reads the folder instead of patching rows. The static instance, adapter and
 * viewMode let other code reach the live screen and keep the chosen layout between album screens.
 * onStop schedules a check that closes and locks the vault once the user has left it.
 */
package vault.goldclock;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;

import app.adapter.AlbumAdapter;
import app.adapter.AlbumItem;
import app.adapter.PathListAdapter;
import bellatro.lockapps.AppUtils;
import com.listeners.AlbumClickListener;
import com.listeners.AlbumLongClickListener;
import com.quarato.FileType;
import com.quarato.HideCallback;
import com.quarato.HideResult;
import com.quarato.UnhideTask;
import com.swipebacklayout.SwipeBackLayout;
import media.index.MediaIndexer;

/**
 * The files of one album (extra "path"). A tap opens the file by type, a long press starts a
 * selection that can be unhidden, deleted or moved; music and notes are added from the menu.
 */
public class ViewAlbActivity extends com.swipebacklayout.SwipeBackActivity implements AlbumClickListener, AlbumLongClickListener, AlbumAdapter.SelectionListener {
    /**
     * Set in onCreate and cleared in onDestroy only while it still points to this activity, so a
     * newer album screen created before the old one is destroyed keeps its reference.
     */
    public static ViewAlbActivity instance;
    /**
     * Replaced by each onCreate, so it always holds the adapter of the most recently created album
     * screen.
     */
    public static AlbumAdapter adapter;
    // 0 list with details, 1 two staggered columns, 2 full width, 3 two squares, 4 three squares
    public static int viewMode = 0;
    /**
     * Indexed by viewMode to get the column count, e.g. viewMode 4 gives 3 columns; modes 0 and 2
     * both give one column, so the layout manager alone does not tell them apart.
     */
    private static final int[] SPANS = {1, 2, 1, 2, 3};
    /**
     * The adapter is built over this same list, so loadFiles and removeItem change it in place
     * rather than replacing it.
     */
    ArrayList<AlbumItem> items = new ArrayList<>();
    RecyclerView recyclerView;
    TextView emptyText;
    String albumPath;
    /**
     * Read from the intent and only passed on to FileMoveActivity.
     */
    boolean fromFake;
    /**
     * Decides whether Back ends the selection or leaves the screen.
     */
    boolean selecting;
    SharedPreferences prefs;
    TelephonyManager telephonyManager;
    PowerManager powerManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_album);
        getSwipeBackLayout().setEdgeTrackingEnabled(SwipeBackLayout.EDGE_LEFT);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        instance = this;
        // The "path" extra is required: new File(null) below throws a NullPointerException.
        albumPath = getIntent().getStringExtra("path");
        fromFake = getIntent().getBooleanExtra("fromFake", false);
        getSupportActionBar().setTitle(new File(albumPath).getName());
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        emptyText = (TextView) findViewById(R.id.tvEmpty);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        // This activity is both the click and the long-click listener, and the selection listener
        // below makes onSelectionChanged rewrite the title.
        adapter = new AlbumAdapter(this, items, this, this);
        adapter.setSelectionListener(this);
        recyclerView.setAdapter(adapter);
        // Must run after the adapter and the RecyclerView are set up, since loadFiles uses both.
        loadFiles();
    }

    /**
     * Lists the album's files, newest first unless pref "isOldFirst" is set.
     */
    void loadFiles() {
        items.clear();
        // listFiles returns null when the path is not a readable directory; the list then stays
        // empty and the empty text is shown.
        File[] files = new File(albumPath).listFiles();
        if (files != null) {
            final boolean oldFirst = prefs.getBoolean("isOldFirst", false);
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    // Ascending by modification time, negated for newest first: a at 100 and b at
                    // 200 give order -1, so with oldFirst false compare returns 1 and b comes
                    // first.
                    int order = Long.compare(a.lastModified(), b.lastModified());
                    return oldFirst ? order : -order;
                }
            });
            for (File file : files) {
                // Subfolders are skipped; only regular files become items.
                if (file.isFile())
                    items.add(new AlbumItem(file.getAbsolutePath()));
            }
        }
        adapter.updateTotalCount();
        // The old selection refers to positions in the old list, so it is dropped on every reload.
        endSelection();
        // A new layout manager is built so the current viewMode applies after each reload.
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(SPANS[viewMode], StaggeredGridLayoutManager.VERTICAL));
        emptyText.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void endSelection() {
        selecting = false;
        adapter.clearSelection();
        // onSelectionChanged replaced the title with a count; this puts the album name back.
        getSupportActionBar().setTitle(new File(albumPath).getName());
    }

    /**
     * Drops the entry at album position index after its file was unhidden or deleted elsewhere.
     */
    public void removeItem(int index) {
        // Out-of-range indexes are ignored without any error.
        if (index < 0 || index >= items.size())
            return;
        items.remove(index);
        adapter.updateTotalCount();
        // The whole list is rebound, not just the removed row, so the positions after it shift
        // correctly.
        adapter.notifyDataSetChanged();
        emptyText.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onItemClick(Context context, View v, ImageView imView, int position) {
        // A negative position, such as RecyclerView.NO_POSITION (-1), is ignored.
        if (position < 0)
            return;
        String path = items.get(position).path;
        // The type is chosen from the file name alone; anything that is not a photo, video, audio
        // or text goes to the system chooser.
        FileType type = FileUtils.getFileType(this, new File(path).getName());
        if (type == FileType.PHOTO) {
            Intent intent = new Intent(this, ViewPicActivity.class);
            // The viewer gets the album folder and the position in this sorted list rather than
            // the file path.
            intent.putExtra("p", position);
            intent.putExtra("currentPath", albumPath);
            intent.putExtra("TRANSITION", ViewCompat.getTransitionName(imView));
            // The "" + prefix turns a null transition name into the string "null" instead of
            // passing null.
            ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(this, imView, "" + ViewCompat.getTransitionName(imView));
            ActivityCompat.startActivity(this, intent, options.toBundle());
        } else if (type == FileType.VIDEO || type == FileType.AUDIO) {
            Intent intent = new Intent(this, VidPlayerActivity.class);
            intent.putExtra("videoPath", path);
            intent.putExtra("index", position);
            intent.putExtra("currentPath", albumPath);
            startActivity(intent);
        } else if (type == FileType.TEXT) {
            Intent intent = new Intent(this, EditNoteActivity.class);
            intent.putExtra("filePath", path);
            // Request code 1; onActivityResult reloads whatever the code or result.
            startActivityForResult(intent, 1);
        } else {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // FileProvider.getUriForFile throws IllegalArgumentException for a file outside
                // the provider's configured paths; that, like a missing viewer, ends in the toast
                // below.
                intent.setData(FileProvider.getUriForFile(this, "vault.goldclock.VidPlayerActivity", new File(path)));
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(Intent.createChooser(intent, "Open with"));
            } catch (Exception e) {
                FileUtils.showToast(this, "No app can open this file");
            }
        }
    }

    @Override
    public void onItemLongClick(int position) {
        // A long press enters selection mode, which Back or a reload ends.
        selecting = true;
        adapter.selectItem(position);
    }

    @Override
    public void onSelectionChanged(int n) {
        getSupportActionBar().setTitle(n + " selected");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_view_album, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
        } else if (id == R.id.action_view_mode) {
            // Cycles through the five modes: 4 becomes (4 + 1) % 5 = 0.
            viewMode = (viewMode + 1) % SPANS.length;
            recyclerView.setLayoutManager(new StaggeredGridLayoutManager(SPANS[viewMode], StaggeredGridLayoutManager.VERTICAL));
            // Rebinds the rows so they redraw for the new mode.
            adapter.notifyDataSetChanged();
        } else if (id == R.id.action_slideshow) {
            // The slideshow starts at the first image in list order; with no image nothing
            // happens.
            for (int i = 0; i < items.size(); i++) {
                if (FileUtils.isImageFile(this, items.get(i).path)) {
                    Intent intent = new Intent(this, ViewPicActivity.class);
                    intent.putExtra("p", i);
                    intent.putExtra("currentPath", albumPath);
                    intent.putExtra("play", true);
                    startActivity(intent);
                    break;
                }
            }
        } else if (id == R.id.action_add_music) {
            Intent intent = new Intent(this, ListMusicActivity.class);
            intent.putExtra("fromAlbum", true);
            intent.putExtra("currentPath", albumPath);
            startActivityForResult(intent, 3);
        } else if (id == R.id.action_new_note) {
            Intent intent = new Intent(this, EditNoteActivity.class);
            // The note is named from the current time in milliseconds, so EditNoteActivity
            // receives a path that does not exist yet.
            intent.putExtra("filePath", albumPath + "/Note_" + System.currentTimeMillis() + ".txt");
            startActivityForResult(intent, 1);
        } else if (id == R.id.action_select_all) {
            selecting = true;
            // The selection controls are made visible before toggling, so select-all works without
            // a long press first.
            adapter.setSelectionMode(View.VISIBLE);
            adapter.toggleSelectAll();
        } else {
            // All remaining actions work on the selection, so an empty selection only shows a
            // hint.
            ArrayList<String> paths = adapter.getSelectedPaths();
            if (paths.isEmpty()) {
                FileUtils.showToast(this, "Long press to select files");
            } else if (id == R.id.action_unhide) {
                showRestoreChooser(paths);
            } else if (id == R.id.action_delete) {
                confirmDelete(paths);
            } else if (id == R.id.action_move) {
                Intent intent = new Intent(this, FileMoveActivity.class);
                intent.putStringArrayListExtra("listItems", paths);
                intent.putExtra("srcFolder", albumPath);
                intent.putExtra("fromFake", fromFake);
                // Request code 2; the reload on return shows the files that were moved away.
                startActivityForResult(intent, 2);
            }
        }
        return true;
    }

    /**
     * Asks before deleting; on confirm each file is deleted and its index entry is dropped only
     * when the delete succeeded, so a file that could not be deleted stays listed after the
     * reload.
     */
    private void confirmDelete(final ArrayList<String> paths) {
        final Dialog dialog = new Dialog(this, R.style.CustomDialogTheme);
        View view = getLayoutInflater().inflate(R.layout.delete_dialog, null);
        ((TextView) view.findViewById(R.id.textView1)).setText("Delete");
        ((TextView) view.findViewById(R.id.tv_dialogText)).setText("Delete " + paths.size() + " file(s) for ever?");
        view.findViewById(R.id.rlDelete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                MediaIndexer indexer = MediaIndexer.getInstance(getApplicationContext());
                for (String path : paths) {
                    File file = new File(path);
                    // The index is keyed by file name, not by full path.
                    if (file.delete())
                        indexer.removeEntry(file.getName());
                }
                // A full reload also ends the selection.
                loadFiles();
            }
        });
        view.findViewById(R.id.rlCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setContentView(view);
        dialog.show();
    }

    /**
     * Offers the files' original folder when they all share one, and the Clock folder of the
     * internal memory; the chosen folder receives the selection through UnhideTask.
     */
    private void showRestoreChooser(final ArrayList<String> selected) {
        HashSet<String> origins = new HashSet<>();
        MediaIndexer indexer = MediaIndexer.getInstance(getApplicationContext());
        // The HashSet collapses equal origins, so a size of one means every selected file came
        // from the same folder.
        for (String path : selected)
            origins.add(indexer.getOriginalPath(new File(path).getName()));
        ArrayList<String> names = new ArrayList<>();
        final ArrayList<String> paths = new ArrayList<>();
        // If every lookup returns null the set holds one null, origin is null and no original
        // entry is offered; origins of five characters or fewer are not offered either.
        String origin = origins.size() == 1 ? origins.iterator().next() : null;
        if (origin != null && origin.length() > 5) {
            names.add("Original Path");
            paths.add(origin);
        }
        names.add("Clock folder (internal memory)");
        // Always offered; names and paths are kept parallel so a row's position picks its folder.
        paths.add(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Clock");
        final Dialog dialog = new Dialog(this, R.style.CustomDialogTheme);
        View view = getLayoutInflater().inflate(R.layout.dialog_restore_chooser, null);
        ListView listView = (ListView) view.findViewById(R.id.lvDirs);
        listView.setAdapter(new PathListAdapter(names, paths, getApplicationContext()));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                dialog.dismiss();
                // lastPath holds the chosen folder while UnhideTask runs and is reset in
                // onHideFinished; mkdirs makes sure the target exists first.
                FileUtils.lastPath = paths.get(position);
                new File(FileUtils.lastPath).mkdirs();
                new UnhideTask(ViewAlbActivity.this, selected, false, new HideCallback() {
                    @Override
                    public void onHideStarted() {
                    }

                    @Override
                    public void onFileHidden(String path) {
                    }

                    @Override
                    public void onHideFinished(HideResult result, int successCount, int failCount, ArrayList<String> hiddenPaths, ArrayList<String> resultPaths) {
                        // Once the task ends, lastPath goes back to a folder named after the app
                        // on external storage.
                        FileUtils.lastPath = Environment.getExternalStorageDirectory() + "/" + getResources().getString(R.string.app_name);
                        loadFiles();
                    }
                }, albumPath, "").execute();
            }
        });
        dialog.setContentView(view);
        dialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A note, a move or hidden music changed the album's files.
        loadFiles();
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Back first leaves selection mode; only a second Back closes the screen.
        if (selecting)
            endSelection();
        else
            super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        if (instance == this)
            instance = null;
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        // One second after leaving, the vault closes and locks if a call is active, another app
        // is in front or the screen is off.
        final Timer timer = new Timer();
        // A one-shot Timer, so run happens on the Timer's own thread one second after onStop.
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                try {
                    boolean screenOff = !AppUtils.isScreenOn(powerManager);
                    if (screenOff || AppUtils.isCallActive(telephonyManager)
                            || !AppUtils.getForegroundPackage(getApplicationContext()).equals(getPackageName())) {
                        try {
                            // InitialActivity.instance may be null or already gone; any failure is
                            // swallowed so this activity still finishes and locks.
                            InitialActivity.instance.finish();
                        } catch (Exception e) {
                        }
                        finish();
                        // screenOff is passed on so locking can tell a screen-off from a switch to
                        // another app.
                        AppUtils.lockApp(ViewAlbActivity.this, screenOff);
                    }
                } catch (Exception e) {
                }
                // Cancelled after the single run, whether or not the checks threw, so the Timer
                // thread ends.
                timer.cancel();
            }
        };
        timer.schedule(task, 1000);
        super.onStop();
    }
}
