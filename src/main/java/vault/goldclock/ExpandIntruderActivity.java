/*
 * Shows one intruder photo from the path, time and appName extras, and closes on a swipe from the
 * left edge. Delete first removes the record and the file through IntruderPhotoManager. If the
 * list screen's static instance exists and a valid pos was passed, it then asks that screen to
 * drop row pos, so the list matches without reloading. Finally the activity finishes.
 */
package vault.goldclock;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.swipebacklayout.SwipeBackActivity;
import com.swipebacklayout.SwipeBackLayout;

import java.io.File;

import bellatro.lockapps.AppIntruderActivity;
import intruder.selfie.IntruderPhotoManager;

/**
 * One intruder photo full size, with its app and time; the delete button removes it from the
 * store and from the list it was opened from.
 */
public class ExpandIntruderActivity extends SwipeBackActivity {
    String path;
    int pos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_expand_intruder);
        getSwipeBackLayout().setEdgeTrackingEnabled(SwipeBackLayout.EDGE_LEFT);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        path = getIntent().getStringExtra("path");
        // Becomes -1 when the extra is missing; the delete handler reads that as no list row to
        // update.
        pos = getIntent().getIntExtra("pos", -1);
        ((TextView) findViewById(R.id.tvTitle)).setText("This guy is trying to break in your " + getIntent().getStringExtra("appName") + " security.");
        ((TextView) findViewById(R.id.tvTime)).setText(getIntent().getStringExtra("time"));
        // path must not be null, because new File(null) throws a NullPointerException.
        GlideApp.with(this).load(new File(path)).into((ImageView) findViewById(R.id.ivIntruder));

        findViewById(R.id.btnDelete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IntruderPhotoManager.getInstance(getApplicationContext()).removePhoto(path);
                if (AppIntruderActivity.instance != null && pos >= 0) {
                    AppIntruderActivity.instance.removeIntruder(pos);
                }
                finish();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The toolbar's up arrow behaves like the back key.
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
