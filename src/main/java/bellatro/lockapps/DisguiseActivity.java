/*
 * Shows the saved disguise as a checked radio button and saves a new choice when the user changes
 * it. None and the crash dialog are written at once. The finger option only opens
 * DisguiseFPTrailActivity, and both flags are written in onActivityResult when the trial returns
 * OK. After the trial, the radio is redrawn from the saved flags with the listener detached, so a
 * cancelled trial returns to the previous choice without writing anything.
 */
package bellatro.lockapps;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.RadioGroup;

import com.swipebacklayout.SwipeBackActivity;
import com.swipebacklayout.SwipeBackLayout;

import vault.goldclock.R;

/**
 * Chooses the lock screen's disguise: none, the fake "has stopped" dialog (isFakeCover) or the
 * fake fingerprint scanner (isFakeCover + isFakeCoverFinger), which is practised in
 * DisguiseFPTrailActivity before it is saved.
 */
public class DisguiseActivity extends SwipeBackActivity implements RadioGroup.OnCheckedChangeListener {
    /**
     * Holds the most recently created instance; nothing here clears it.
     */
    public static DisguiseActivity instance;
    SharedPreferences prefs;
    RadioGroup group;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_disguise);
        getSwipeBackLayout().setEdgeTrackingEnabled(SwipeBackLayout.EDGE_LEFT);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        instance = this;
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        group = (RadioGroup) findViewById(R.id.rgDisguise);
        showSaved();
        group.setOnCheckedChangeListener(this);
    }

    void showSaved() {
        // isFakeCoverFinger counts only while isFakeCover is on; e.g. isFakeCover false with
        // isFakeCoverFinger true shows None.
        group.check(!prefs.getBoolean("isFakeCover", false) ? R.id.rbNone
                : prefs.getBoolean("isFakeCoverFinger", false) ? R.id.rbFinger : R.id.rbCrash);
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        if (checkedId == R.id.rbFinger) {
            // Checking finger again while both flags are already on does nothing, so the trial is
            // not repeated.
            if (!prefs.getBoolean("isFakeCoverFinger", false) || !prefs.getBoolean("isFakeCover", false)) {
                startActivityForResult(new Intent(getApplicationContext(), DisguiseFPTrailActivity.class), 1);
            }
        } else {
            prefs.edit().putBoolean("isFakeCover", checkedId == R.id.rbCrash).putBoolean("isFakeCoverFinger", false).commit();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                prefs.edit().putBoolean("isFakeCover", true).putBoolean("isFakeCoverFinger", true).commit();
            }
            group.setOnCheckedChangeListener(null);
            showSaved();
            group.setOnCheckedChangeListener(this);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
