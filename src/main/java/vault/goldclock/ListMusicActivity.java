/*
 * Lists the audio tracks in the device's media store, filters them by title as the user types, and
 * hides the selected tracks with a destination chooser or, when opened from an album, into
 * currentPath with QuaraToTask. Originals a hide leaves behind are removed with DeleteFilesTask
 * through a saved SD card tree URI, or kept in pendingPaths while the user grants one in the tree
 * picker (request 42). Each path ends by setting a result and finishing. The waiting flag blocks
 * back while hiding runs, and pendingGrant keeps the stop-time lock check quiet during the picker.
 */
package vault.goldclock;

import app.adapter.SongAdapter;
import app.adapter.SongItem;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.app.SearchManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valtelor.processes.DeleteFilesTask;
import com.quarato.QuaraToTask;
import com.quarato.HideCallback;
import com.quarato.HideResult;
import com.swipebacklayout.SwipeBackActivity;
import com.swipebacklayout.SwipeBackLayout;
import bellatro.lockapps.AppDialogs;
import bellatro.lockapps.AppUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ListMusicActivity extends SwipeBackActivity implements SearchView.OnQueryTextListener, HideCallback {
    /**
     * Holds the list currently on screen, which onQueryTextChange replaces with filtered subsets;
     * the paths ticked for locking are read from it.
     */
    SongAdapter musicAdapter;
    /**
     * Full track list, filled once by loadSongs in onCreate; the adapter gets a copy, so filtering
     * never changes this list.
     */
    ArrayList<SongItem> songs = new ArrayList<>();
    RecyclerView recyclerView;
    /**
     * Last path segment of the chosen destination folder, sent back as selectedAlbumName in the
     * result.
     */
    private String selectedAlbumName;
    /**
     * Collects result extras across callbacks (newDirPath, doRefresh, selectedAlbumName) until
     * setResult is called just before finishing.
     */
    Intent resultIntent = new Intent();
    /**
     * True from the moment the SD card picker is requested until request 42 returns; while set,
     * the onStop timer skips the call and foreground lock.
     */
    private boolean pendingGrant;
    /**
     * Originals the hide step could not delete, kept across the SD card grant so onActivityResult
     * can delete them once access is given.
     */
    private ArrayList<String> pendingPaths = new ArrayList<>();
    SearchView searchView;
    /**
     * Target folder from the launching intent, used as the QuaraToTask destination when fromAlbum
     * is set.
     */
    private String currentPath;
    /**
     * When true the tracks go straight into currentPath; otherwise the user picks or creates a
     * destination folder.
     */
    boolean fromAlbum;
    PowerManager powerManager;
    TelephonyManager telephonyManager;
    SharedPreferences preferences;
    String urlName;
    /**
     * Face-down action read from preferences: 0 goes to the home screen, 1 starts the saved
     * package, 2 opens the saved URL; any other value does nothing.
     */
    public int selectedPos;
    SensorManager sensorManager;
    Sensor sensor;
    boolean sensorTriggered;

    private SensorEventListener sensorListener = new SensorEventListener() {

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            try {
                // values[2] is acceleration along the axis through the screen, in m/s²: about +9.8
                // lying face up and about -9.8 face down. For example -9.6 fires the action below,
                // while -10.2 from a jolt does not, because both bounds are exclusive.
                float z = event.values[2];
                if (z > 9f && z < 10f) {
                    return;
                }
                // Phone turned face down
                if (z > -10f && z < -9f && !sensorTriggered) {
                    // Set before acting and cleared in onResume. Readings keep arriving while the
                    // phone stays face down, but the action fires at most once per visit.
                    sensorTriggered = true;
                    if (selectedPos == 1) {
                        String pkgName = preferences.getString("Package_Name", null);
                        FileUtils.launchApp(getApplicationContext(), getPackageManager(), pkgName);
                    }
                    if (selectedPos == 2) {
                        urlName = preferences.getString("URL_Name", null);
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(urlName));
                        startActivity(i);
                    }
                    // Home with NEW_TASK brings the launcher to the front, covering this screen.
                    if (selectedPos == 0) {
                        Intent startMain = new Intent(Intent.ACTION_MAIN);
                        startMain.addCategory(Intent.CATEGORY_HOME);
                        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(startMain);
                    }
                }
            } catch (Exception e) {
            }
        }
    };


    /**
     * Case-insensitive substring match on each track's name that keeps list order; for example,
     * the query "lov" keeps "Love Song" and "Glove" but drops "Blue". An empty query keeps every
     * track.
     */
    private List<SongItem> filterSongs(List<SongItem> songs, String query) {
        query = query.toLowerCase();

        final List<SongItem> filteredModelList = new ArrayList<>();
        for (SongItem model : songs) {
            final String text = model.name.toLowerCase();
            if (text.contains(query)) {
                filteredModelList.add(model);
            }
        }

        return filteredModelList;

    }


    /**
     * Asks the user for SD card write access. Accepting opens the system tree picker with request
     * 42, which onActivityResult handles; pendingGrant is set first so the onStop timer, which
     * runs when the picker covers this screen, does not lock the vault.
     */
    private void requestSdCardAccess() {

        AppDialogs.showSdCardDialog(this, new AppDialogs.ChoiceCallback() {
            @Override
            public void onChoice(boolean accept) {
                if (accept) {
                    pendingGrant = true;
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                    startActivityForResult(intent, 42);
                } else {
                    AppDialogs.showManualDeleteDialog(ListMusicActivity.this, new AppDialogs.ChoiceCallback() {
                        @Override
                        public void onChoice(boolean res) {
                            // Declining the skip dialog hands off to showHowToDeleteDialog. Accepting
                            // closes the screen with a refresh result and leaves the undeleted
                            // originals for the user to remove by hand.
                            if (!res) {
                                AppDialogs.showHowToDeleteDialog(ListMusicActivity.this);
                            } else {

                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.descr_delete_files_manually_toast), Toast.LENGTH_LONG).show();
                                resultIntent.putExtra("doRefresh", true);
                                resultIntent.putExtra("selectedAlbumName", selectedAlbumName);
                                setResult(Activity.RESULT_OK, resultIntent);
                                ListMusicActivity.this.finish();
                            }

                        }
                    });
                }

            }
        }, false);
    }

    /**
     * HideCallback for the hide started from the destination chooser, which receives this
     * activity. Leftover originals go into pendingPaths; with a tree URI already saved they are
     * deleted in the background and the screen finishes asking for a refresh, otherwise access is
     * requested and deletion waits for request 42. With nothing left over it finishes at once.
     */
    @Override
    public void onHideFinished(HideResult result, int success, int fail, ArrayList<String> undeletedPaths, ArrayList<String> newPaths) {
        waiting = false;
        if (undeletedPaths != null && !undeletedPaths.isEmpty()) {
            pendingPaths = undeletedPaths;

            String treeUri = preferences.getString("treeUri", null);
            if (treeUri != null) {
                new DeleteFilesTask(this, undeletedPaths, Uri.parse(treeUri), new DeleteFilesTask.DeleteListener() {
                    @Override
                    public void onResult(boolean deleted) {
                        pendingPaths.clear();
                        if (deleted)
                            Toast.makeText(getApplicationContext(), "Success", Toast.LENGTH_LONG).show();
                        else
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.text_unsusuccess_sdcard), Toast.LENGTH_LONG).show();
                        resultIntent.putExtra("doRefresh", true);
                        resultIntent.putExtra("selectedAlbumName", selectedAlbumName);
                        setResult(Activity.RESULT_OK, resultIntent);
                        ListMusicActivity.this.finish();
                    }
                }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            } else {
                pendingGrant = true;
                requestSdCardAccess();
            }

        } else {
            waiting = false;
            // No doRefresh is added on this path, so the caller gets only extras set earlier, such
            // as newDirPath.
            setResult(RESULT_OK, resultIntent);
            ListMusicActivity.this.finish();
        }

    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        // Returning false leaves submission to the SearchView's default handling; filtering
        // already happens on every change.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String s) {
        // Always filters the full songs list rather than the current adapter contents, so deleting
        // characters widens the results again.
        final List<SongItem> filteredModelList = filterSongs(songs, s);

        musicAdapter.updateSongs(filteredModelList);
        recyclerView.scrollToPosition(0);
        return false;
    }

    @Override
    public void onFileHidden(String fromPath) {

    }

    /**
     * True between onHideStarted and onHideFinished; onBackPressed refuses to leave while it is
     * set.
     */
    private boolean waiting;

    @Override
    public void onHideStarted() {
        waiting = true;
    }

    public void loadSongs() {

        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Cursor cursor = getContentResolver().query(uri, null, null, null, null);

        if (cursor != null && cursor.moveToFirst()) {
            int albumColumn = cursor.getColumnIndex
                    (MediaStore.Audio.Media.ALBUM_ID);
            int titleColumn = cursor.getColumnIndex
                    (MediaStore.Audio.Media.TITLE);
            int dataColumn = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
            int durationColumn = cursor.getColumnIndex(MediaStore.Audio.Media.DURATION);
            // add songs to list
            do {
                try {
                    long album = cursor.getLong(albumColumn);
                    String songPath = cursor.getString(dataColumn);

                    String title = cursor.getString(titleColumn);
                    long duration = cursor.getLong(durationColumn);

                    SongItem song = new SongItem(songPath, title, duration);

                    Uri albumArtUri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), album);
                    song.setUri(albumArtUri);
                    songs.add(song);
                } catch (Exception ex) {
                }
            }
            while (cursor.moveToNext());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent data) {


        // Only request 42, the SD card tree picker, is handled. pendingGrant is cleared for any
        // answer, including cancel, which leaves the screen open.
        switch (requestCode) {
            case 42:

                pendingGrant = false;
                if (responseCode == Activity.RESULT_OK) {
                    Uri treeUri = data.getData();
                    // A folder other than the removable card's root is refused, and the picker is
                    // offered again.
                    if (!FileUtils.isRemovableStorageRoot(treeUri)) {
                        Toast.makeText(getApplicationContext(), "Grant Failed. Please choose the root directory of SD card", Toast.LENGTH_SHORT).show();
                        requestSdCardAccess();

                    } else {
                        int takeFlags = data.getFlags();
                        // Keeps only the read and write grant bits of the returned flags, the only
                        // modes takePersistableUriPermission takes, so access to the tree lasts
                        // across restarts.
                        takeFlags &= (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                        getContentResolver().takePersistableUriPermission(treeUri, takeFlags);

                        SharedPreferences.Editor editor = preferences.edit();
                        // This saved string is the treeUri that onHideFinished and the album
                        // callback read, so later hides delete leftovers without asking again.
                        editor.putString("treeUri", treeUri + "");
                        editor.putString("extSdCardPath", FileUtils.lastName);
                        editor.commit();
                        // Deletes the paths left from the hide that prompted this grant, then
                        // finishes with a refresh result.
                        if (pendingPaths != null && !pendingPaths.isEmpty()) {
                            new DeleteFilesTask(ListMusicActivity.this, pendingPaths, treeUri, new DeleteFilesTask.DeleteListener() {
                                @Override
                                public void onResult(boolean deleted) {
                                    pendingPaths.clear();
                                    if (deleted)
                                        Toast.makeText(getApplicationContext(), "Success", Toast.LENGTH_LONG).show();
                                    else
                                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.text_unsusuccess_sdcard), Toast.LENGTH_LONG).show();
                                    resultIntent.putExtra("doRefresh", true);
                                    resultIntent.putExtra("selectedAlbumName", selectedAlbumName);
                                    setResult(Activity.RESULT_OK, resultIntent);
                                    ListMusicActivity.this.finish();


                                }
                            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    }
                }

                break;
        }
        super.onActivityResult(requestCode, responseCode, data);
    }

    @Override
    public void onBackPressed() {

        // Leaving while a hide runs is refused; waiting clears when the hide reports back.
        if (waiting) {
            Toast.makeText(getApplicationContext(), "please wait...", Toast.LENGTH_SHORT).show();
            return;
        }

        // An open search box is closed first, so back leaves the screen only when search is
        // already iconified.
        if (!searchView.isIconified()) {
            searchView.onActionViewCollapsed();
            searchView.setIconified(true);
        } else
            super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.layout_music_list);

        // swipe back from the left edge
        getSwipeBackLayout().setEdgeTrackingEnabled(SwipeBackLayout.EDGE_LEFT);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));


        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        fromAlbum = getIntent().getBooleanExtra("fromAlbum", false);
        currentPath = getIntent().getStringExtra("currentPath");
        powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        loadSongs();
        // The adapter gets its own copy, so updateSongs with filtered lists never alters songs.
        musicAdapter = new SongAdapter(getApplicationContext(), new ArrayList<SongItem>(songs));
        recyclerView.setAdapter(musicAdapter);
        try {
            // The face-down listener is set up only when the faceDown preference is on. The first
            // accelerometer is used, and a device with none throws into the empty catch before
            // anything is registered.
            if (preferences.getBoolean("faceDown", false)) {
                selectedPos = preferences.getInt("selectedPos", 0);
                sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
                sensor = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
                sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);

            }
        } catch (Exception ex) {

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_list_music, menu);


        MenuItem search = menu.findItem(R.id.action_search);
        // searchView is assigned only here, once the menu exists, and onBackPressed reads it.
        searchView = (SearchView) MenuItemCompat.getActionView(search);
        searchView.setOnQueryTextListener(this);
        // Cosmetic tweaks: animate the search bar's layout changes and swap the text cursor
        // drawable through TextView's private mCursorDrawableRes field. Any failure is swallowed,
        // and the search box still works unstyled.
        try {
            SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
            AutoCompleteTextView searchTextView = (AutoCompleteTextView) searchView.findViewById(R.id.search_src_text);


            // Looks up the framework's search_bar view id by name at run time.
            int id = searchView.getContext().getResources().getIdentifier("android:id/search_bar", null, null);
            LinearLayout searchBar = (LinearLayout) searchView.findViewById(id);
            searchBar.setLayoutTransition(new LayoutTransition());

            Field mCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");

            mCursorDrawableRes.setAccessible(true);
            mCursorDrawableRes.set(searchTextView, R.drawable.searchview_cursor);
        } catch (Exception ex) {

        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();


        // Lock action: hides the tracks ticked in the adapter; with none ticked it only shows a
        // snackbar.
        if (id == R.id.action_lock) {
            ArrayList<String> selectedPaths = musicAdapter.getSelectedPaths();
            if (selectedPaths.size() < 1) {
                Snackbar.make(recyclerView, "Please select some music to lock", Snackbar.LENGTH_SHORT).show();
                return true;
            }
            // Without an album the user picks or creates a destination, and the hide reports to
            // this activity's onHideFinished. From an album the tracks go straight into
            // currentPath, with a callback like onHideFinished that adds no selectedAlbumName and
            // fills pendingPaths only when SD card access must still be requested.
            if (!fromAlbum)
                AppDialogs.showDestinationChooser(this, selectedPaths, false, new AppDialogs.FolderChooserListener() {
                    @Override
                    public void onFolderChosen(String name) {

                        // Keeps only the folder's last segment; a chosen path ending in /Songs
                        // stores Songs.
                        File dir = new File(name);
                        selectedAlbumName = dir.getName();
                    }

                    @Override
                    public void onFolderCreated(String newPath) {
                        // A folder created in the chooser is handed back to the caller as
                        // newDirPath.
                        resultIntent.putExtra("newDirPath", newPath);
                    }
                }, this, true, false);
            else
                new QuaraToTask(this, selectedPaths, false, currentPath, new HideCallback() {
                    @Override
                    public void onHideFinished(HideResult result, int success, int fail, ArrayList<String> undeletedPaths, ArrayList<String> newPaths) {
                        waiting = false;
                        if (undeletedPaths != null && !undeletedPaths.isEmpty()) {
                            String treeUri = preferences.getString("treeUri", null);
                            if (treeUri != null) {

                                new DeleteFilesTask(ListMusicActivity.this, undeletedPaths, Uri.parse(treeUri), new DeleteFilesTask.DeleteListener() {
                                    @Override
                                    public void onResult(boolean deleted) {
                                        pendingPaths.clear();
                                        if (deleted) {

                                            Toast.makeText(getApplicationContext(), "Success", Toast.LENGTH_LONG).show();
                                        } else
                                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.text_unsusuccess_sdcard), Toast.LENGTH_LONG).show();
                                        resultIntent.putExtra("doRefresh", true);
                                        setResult(RESULT_OK, resultIntent);
                                        ListMusicActivity.this.finish();

                                    }
                                }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                            } else {
                                pendingPaths = undeletedPaths;
                                requestSdCardAccess();
                            }

                        } else {
                            // Unlike onHideFinished, the clean case here shows a toast and asks
                            // the caller to refresh.
                            Toast.makeText(getApplicationContext(), "Success", Toast.LENGTH_SHORT).show();
                            resultIntent.putExtra("doRefresh", true);
                            setResult(RESULT_OK, resultIntent);
                            ListMusicActivity.this.finish();
                        }

                    }

                    @Override
                    public void onFileHidden(String fromPath) {
                    }

                    @Override
                    public void onHideStarted() {
                        waiting = true;

                    }
                }).execute();
            return true;
        }
        // The up arrow goes through the same waiting and search checks as back, then still reaches
        // super.
        if (id == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {

        // Plays the exit animation for this screen and no enter animation for the next one.
        overridePendingTransition(0, R.anim.activity_exit_anim);
        super.onPause();
    }

    @Override
    protected void onResume() {
        sensorTriggered = false;
        try {
            // Registers again after onStop unregistered the listener; sensorManager stays null
            // when the faceDown preference was off.
            if (sensorManager != null) {
                sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);

            }
        } catch (Exception ex) {

        }
        super.onResume();
    }

    @Override
    protected void onStop() {
        // Stops face-down readings while the screen is not visible.
        try {
            if (sensorManager != null) {
                sensorManager.unregisterListener(sensorListener);

            }
        } catch (Exception ex) {

        }
        // Schedules a single check one second after stopping, on the Timer's own thread, and
        // cancels the timer afterwards so its thread ends.
        if (telephonyManager != null) {
            final Timer timer = new Timer();
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    try {


                        // A call in progress or another app in front closes the vault screens and
                        // locks with false, unless the SD card picker is what covered this screen.
                        if ((AppUtils.isCallActive(telephonyManager) ||
                                !AppUtils.getForegroundPackage(getApplicationContext()).equals(getPackageName()))
                                && !pendingGrant) {
                            try {
                                // If a finish throws, for example when InitialActivity.instance is
                                // null, the remaining finishes are skipped but lockApp still runs.
                                InitialActivity.instance.finish();
                                if (ViewAlbActivity.instance != null)
                                    ViewAlbActivity.instance.finish();
                                ListMusicActivity.this.finish();
                            } catch (Exception ex) {

                            }
                            AppUtils.lockApp(ListMusicActivity.this, false);
                        }
                        // Screen off closes the vault screens and locks with true, whatever
                        // pendingGrant says.
                        if (!AppUtils.isScreenOn(powerManager)) {
                            try {
                                InitialActivity.instance.finish();
                                if (ViewAlbActivity.instance != null)
                                    ViewAlbActivity.instance.finish();
                                ListMusicActivity.this.finish();
                            } catch (Exception ex) {

                            }
                            AppUtils.lockApp(ListMusicActivity.this, true);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    timer.cancel();
                }

            };
            timer.schedule(task, 1000);
        }
        super.onStop();
    }
}
