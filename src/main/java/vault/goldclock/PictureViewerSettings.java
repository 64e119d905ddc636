/*
 * Binds a SeekBar and a Spinner to two default shared preferences and saves on every change with
 * apply. The bar's progress counts from zero while the stored interval counts from one, hence the
 * -1 and +1. Example: the default interval 2 sets progress 1 and shows 1.6 s. The bar's maximum
 * comes from the layout.
 */
package vault.goldclock;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.swipebacklayout.SwipeBackLayout;

/**
 * Settings of the picture viewer's slideshow: pref "interval" (steps of 800 ms, 1 to 10) and pref
 * "trans" (index of the page transition, 1 = random).
 */
public class PictureViewerSettings extends com.swipebacklayout.SwipeBackActivity {
    SharedPreferences prefs;
    TextView intervalText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picture_viewer_settings);
        getSwipeBackLayout().setEdgeTrackingEnabled(SwipeBackLayout.EDGE_LEFT);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.album_viewer_settings);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        intervalText = (TextView) findViewById(R.id.tvInterval);
        SeekBar intervalBar = (SeekBar) findViewById(R.id.sbInterval);
        int interval = prefs.getInt("interval", 2);
        showInterval(interval);
        // Set before the listener is attached, so restoring the value does not write it again.
        intervalBar.setProgress(interval - 1);
        intervalBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Saves on every change, including changes not made by the user.
                prefs.edit().putInt("interval", progress + 1).apply();
                showInterval(progress + 1);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        Spinner transition = (Spinner) findViewById(R.id.spTransition);
        // Default 0 selects the first transition. This also runs before its listener is attached.
        transition.setSelection(prefs.getInt("trans", 0));
        transition.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Stores the spinner position as the transition index.
                prefs.edit().putInt("trans", position).apply();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private void showInterval(int interval) {
        // Example: interval 3 gives 3 * 800 = 2400 with integer math, then / 1000f gives 2.4 s.
        intervalText.setText(getString(R.string.album_slide_interval) + ": " + (interval * 800 / 1000f) + " s");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home)
            onBackPressed();
        return super.onOptionsItemSelected(item);
    }
}
