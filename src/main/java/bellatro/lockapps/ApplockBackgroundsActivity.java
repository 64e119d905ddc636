/*
 * Lists lock screen backgrounds for the spinner's category and applies the one the user taps.
 * Picking a category clears the grid and starts WallpaperListTask, which calls back onListLoaded
 * or onFailure. onListLoaded swaps each item's remote path for its local copy in files/Bgs when
 * one exists and marks the item that matches the saved bgPath. A tap stores its position in
 * pendingPos and either applies the item at once or starts a Downloader whose onSuccess applies
 * it, so the saved bgPath always names a file under Bgs.
 */
package bellatro.lockapps;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.Toast;

import com.listeners.AppListCallback;
import com.swipebacklayout.SwipeBackActivity;
import com.swipebacklayout.SwipeBackLayout;
import com.valtelor.processes.Downloader;
import com.valtelor.processes.WallpaperListTask;

import java.io.File;
import java.util.ArrayList;

import app.adapter.BackgroundAdapter;
import app.adapter.BackgroundItem;
import vault.goldclock.R;

/**
 * Lock screen backgrounds from the wallpaper server, by category. A pick is downloaded into
 * files/Bgs once and saved as bgPath.
 */
public class ApplockBackgroundsActivity extends SwipeBackActivity implements AdapterView.OnItemClickListener,
        AdapterView.OnItemSelectedListener, AppListCallback, Downloader.DownloadListener {
    ArrayList<BackgroundItem> backgrounds = new ArrayList<BackgroundItem>();
    BackgroundAdapter adapter;
    SharedPreferences prefs;
    File bgDir;
    /**
     * Position of the last tapped item, read back by onSuccess; a second tap before a download
     * ends changes which item onSuccess applies.
     */
    int pendingPos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_applock_backgrounds);
        getSwipeBackLayout().setEdgeTrackingEnabled(SwipeBackLayout.EDGE_LEFT);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        bgDir = new File(getFilesDir(), "Bgs");

        GridView gridView = (GridView) findViewById(R.id.gridView1);
        adapter = new BackgroundAdapter(this, backgrounds, -1);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(this);

        Spinner spinner = (Spinner) findViewById(R.id.spCategory);
        spinner.setAdapter(ArrayAdapter.createFromResource(this, R.array.bg_categories, android.R.layout.simple_spinner_dropdown_item));
        spinner.setOnItemSelectedListener(this);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Clearing before the task returns keeps items of the earlier category out of the new
        // list; the spinner also fires this once when first laid out, which loads the first
        // category.
        backgrounds.clear();
        adapter.setSelectedPosition(-1);
        new WallpaperListTask(this, parent.getItemAtPosition(position).toString(), this).execute();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void onListLoaded(ArrayList<?> list) {
        String bgPath = prefs.getString("bgPath", "");
        for (Object o : list) {
            BackgroundItem item = (BackgroundItem) o;
            // Local copies are named by the last segment of the remote path, e.g. a path ending in
            // /sky.jpg maps to files/Bgs/sky.jpg; onSuccess assumes the same name.
            File file = new File(bgDir, new File(item.path).getName());
            if (file.exists()) {
                item.path = file.getPath();
                item.downloaded = true;
            }
            // The selected position is the index the item is about to take, read before it is
            // added.
            if (item.path.equals(bgPath)) {
                adapter.setSelectedPosition(backgrounds.size());
            }
            backgrounds.add(item);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onFailure() {
        Toast.makeText(getApplicationContext(), "Could not load backgrounds", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        pendingPos = position;
        BackgroundItem item = backgrounds.get(position);
        if (item.downloaded) {
            // An item already on disk skips the download and goes through the same apply step.
            onSuccess();
        } else {
            new Downloader(this, this).download(item.path);
        }
    }

    @Override
    public void onSuccess() {
        BackgroundItem item = backgrounds.get(pendingPos);
        // Rebuilds the local path from the file name; for an item already downloaded the path is
        // unchanged, since it is already under Bgs.
        item.path = new File(bgDir, new File(item.path).getName()).getPath();
        item.downloaded = true;
        prefs.edit().putString("bgPath", item.path).commit();
        adapter.setSelectedPosition(pendingPos);
        Toast.makeText(getApplicationContext(), "Applock Background changed", Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
