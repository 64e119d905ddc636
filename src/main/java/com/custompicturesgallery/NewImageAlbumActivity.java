/*
 * Loads every file path of the media collection given by getMediaUri into a grid, newest first,
 * where taps toggle a selection. The hide action passes a copy of the selection to
 * AppDialogs.showDestinationChooser, with this activity as HideCallback. onHideFinished then
 * returns RESULT_OK with the result intent and closes the screen. onStop schedules a check that
 * locks the app once the user has left it. Subclasses change only getMediaUri and getTitleId.
 */
package com.custompicturesgallery;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.quarato.HideCallback;
import com.quarato.HideResult;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import bellatro.lockapps.AppDialogs;
import bellatro.lockapps.AppUtils;
import vault.goldclock.InitialActivity;
import vault.goldclock.GlideApp;
import vault.goldclock.R;

/**
 * Shows the device's pictures; the ones tapped are hidden into an album through the album
 * chooser. The result carries "newDirPath" when an album was created, else "doRefresh".
 */
public class NewImageAlbumActivity extends AppCompatActivity implements HideCallback {
    /**
     * Holds all file paths from the query in display order; it is filled once in onCreate.
     */
    ArrayList<String> paths = new ArrayList<>();
    /**
     * Holds the paths picked by the user. A path appears at most once because taps toggle it.
     */
    ArrayList<String> selectedPaths = new ArrayList<>();
    /**
     * Collects extras over the screen's life: newDirPath from the chooser and doRefresh at the
     * end. It is sent back only by onHideFinished.
     */
    Intent resultIntent = new Intent();
    /**
     * True between onHideStarted and onHideFinished; Back is ignored meanwhile.
     */
    boolean hiding;

    /**
     * NewVideoAlbumActivity overrides this to list videos instead.
     */
    protected Uri getMediaUri() {
        return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    }

    protected int getTitleId() {
        return R.string.vault_pick_photos;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_gallery_picker);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getTitleId());
        // Only the DATA column, a file path, is read. Sorting by DATE_ADDED descending puts the
        // newest first. A null cursor leaves the list empty.
        Cursor cursor = getContentResolver().query(getMediaUri(), new String[]{MediaStore.MediaColumns.DATA}, null, null,
                MediaStore.MediaColumns.DATE_ADDED + " DESC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                paths.add(cursor.getString(0));
            }
            cursor.close();
        }
        // Shown only when no path was found.
        findViewById(R.id.tvLoading).setVisibility(paths.isEmpty() ? View.VISIBLE : View.GONE);
        GridView gridView = (GridView) findViewById(R.id.gridView1);
        final BaseAdapter adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return paths.size();
            }

            @Override
            public Object getItem(int position) {
                return paths.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled cell is reused as is. A new cell gets centre-crop and a 110 dp
                // height, e.g. 330 px at density 3.
                ImageView imageView = (ImageView) convertView;
                if (imageView == null) {
                    imageView = new ImageView(parent.getContext());
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    imageView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            (int) (110 * parent.getResources().getDisplayMetrics().density)));
                }
                String path = paths.get(position);
                // Selected items are shown dimmed.
                imageView.setAlpha(selectedPaths.contains(path) ? 0.4f : 1f);
                // Glide loads from the file path, showing the same placeholder while loading and
                // on error.
                GlideApp.with((Context) NewImageAlbumActivity.this).load(path)
                        .placeholder(R.drawable.change_err_pic_placeholder).error(R.drawable.change_err_pic_placeholder).into(imageView);
                return imageView;
            }
        };
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String path = paths.get(position);
                // remove returns false when the path was not selected, so the same tap adds it
                // instead. The whole grid is redrawn to update the dimming.
                if (!selectedPaths.remove(path)) {
                    selectedPaths.add(path);
                }
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_gallery_picker, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_hide) {
            // With nothing selected, the action does nothing but is still consumed.
            if (!selectedPaths.isEmpty()) {
                // A copy is passed so that taps after this point do not change what gets hidden.
                AppDialogs.showDestinationChooser(this, new ArrayList<>(selectedPaths), false, new AppDialogs.FolderChooserListener() {
                    @Override
                    public void onFolderChosen(String folder) {
                    }

                    @Override
                    public void onFolderCreated(String newDirPath) {
                        // Only stored here; it leaves with the result intent in onHideFinished.
                        resultIntent.putExtra("newDirPath", newDirPath);
                    }
                }, this, true, false);
            }
            return true;
        }
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onHideStarted() {
        hiding = true;
    }

    @Override
    public void onFileHidden(String path) {
    }

    @Override
    public void onHideFinished(HideResult result, int successCount, int failCount, ArrayList<String> hiddenPaths, ArrayList<String> resultPaths) {
        hiding = false;
        // doRefresh is set on every finished hide, whatever the counts, alongside newDirPath when
        // that was stored.
        resultIntent.putExtra("doRefresh", true);
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    @Override
    public void onBackPressed() {
        if (!hiding) {
            super.onBackPressed();
        }
    }

    /**
     * Like the other vault screens: one second after this screen is left for another app, a call
     * or a dark screen, the vault closes and the clock comes back.
     */
    @Override
    protected void onStop() {
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        final PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // The check runs one second later on a Timer thread. If by then the user has only moved to
        // another screen of this app, the foreground package is this app again and nothing
        // happens.
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                // An exception anywhere in the check ends the task without locking.
                try {
                    boolean screenOff = !AppUtils.isScreenOn(powerManager);
                    // Locks if the screen is off, a call is active, or another package is in
                    // front. screenOff is passed on to lockApp.
                    if (screenOff || AppUtils.isCallActive(telephonyManager)
                            || !AppUtils.getForegroundPackage(getApplicationContext()).equals(getPackageName())) {
                        try {
                            // Any failure to finish InitialActivity.instance, including a null
                            // instance, is ignored so that lockApp still runs.
                            InitialActivity.instance.finish();
                        } catch (Exception ignored) {
                        }
                        AppUtils.lockApp(NewImageAlbumActivity.this, screenOff);
                    }
                } catch (Exception ignored) {
                }
            }
        }, 1000);
        super.onStop();
    }
}
