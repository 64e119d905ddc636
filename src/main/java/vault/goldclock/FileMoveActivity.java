/*
 * Lets the user pick a destination folder for the vault items passed in the launching Intent
 * ("listItems" from "srcFolder"), then moves them there after a confirmation dialog. onCreate sets
 * the static FileUtils.currentPath root if it is unset, choosing lockerVault or FVault from the
 * "fromFake" extra. It then loads that root's folders into a grid through VaultFileLoader and may
 * register an accelerometer listener. onItemClick rejects the source folder; otherwise it confirms
 * and hands the move to FileMover, whose callback resets currentPath and finishes with RESULT_OK.
 * onStop unregisters the sensor and schedules a delayed check that may call AppUtils.lockApp.
 */
package vault.goldclock;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import app.adapter.FolderAdapter;
import app.adapter.FolderItem;
import com.valtelor.processes.FileMover;
import com.valtelor.processes.VaultFileLoader;
import com.listeners.FolderListener;
import com.listeners.MoveListener;
import com.swipebacklayout.SwipeBackLayout;
import bellatro.lockapps.AppUtils;

/**
 * Swipe-back from the left edge is enabled in onCreate, and clicks on the folder grid come back to
 * onItemClick through this class's AdapterView listener.
 */
public class FileMoveActivity extends com.swipebacklayout.SwipeBackActivity implements AdapterView.OnItemClickListener {
    GridView gridView;
    /**
     * Names of the files to move, taken unchanged from the "listItems" extra and passed to
     * FileMover.
     */
    ArrayList<String> items;
    /**
     * Last path segment of sourcePath, compared with FolderItem.name to block a move into the same
     * folder.
     */
    String sourceName;
    String sourcePath;
    TextView loadingText;
    TelephonyManager telephonyManager;
    PowerManager powerManager;
    boolean fromFake;
    /**
     * Read from the "isOldFirst" preference and handed to FolderAdapter.
     */
    boolean oldFirst;
    SharedPreferences prefs;
    /**
     * Gesture action read from "selectedPos": 0 opens the home screen, 1 launches the app stored
     * in "Package_Name", 2 opens the "URL_Name" address, and any other value does nothing.
     */
    public int selectedPos;
    SensorManager sensorManager;
    Sensor sensor;
    /**
     * Set when the gesture action fires and cleared in onResume, so repeated face-down readings do
     * not fire it again.
     */
    boolean sensorTriggered;
    String url;

    @Override
    public void onBackPressed(){
        // Callers see RESULT_CANCELED for both Back and the toolbar Up button, because
        // onOptionsItemSelected routes home here.
        setResult(RESULT_CANCELED);
        finish();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before currentPath is resolved, because it decides which root folder under
        // getFilesDir() is used.
        fromFake = getIntent().getBooleanExtra("fromFake", false);
        setContentView(R.layout.layout_movefile);
        getSwipeBackLayout().setEdgeTrackingEnabled(SwipeBackLayout.EDGE_LEFT);
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
         prefs = PreferenceManager.getDefaultSharedPreferences(this);
        oldFirst =  prefs.getBoolean("isOldFirst", false);
        powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        telephonyManager=(TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        items = getIntent().getStringArrayListExtra("listItems");
        loadingText = (TextView) findViewById(R.id.tvLoading);
        sourcePath = getIntent().getStringExtra("srcFolder");
        // currentPath is static and shared, and it is set here only when unset, so any value
        // already there decides which folders are listed.
        if (FileUtils.currentPath == null) {
            if(!fromFake) FileUtils.currentPath = getFilesDir() + "/lockerVault";
            else FileUtils.currentPath = getFilesDir() + "/FVault";
        }
        if (FileUtils.currentPath == null) FileUtils.currentPath = getFilesDir() + "/lockerVault";
        // Needs the "srcFolder" extra, since new File(null) throws NullPointerException.
        sourceName = new File(sourcePath).getName();
        // The loader callbacks drive the UI: the loading text appears when loading starts, and the
        // grid is filled when it finishes.
        new VaultFileLoader(getApplicationContext(), FileUtils.currentPath).loadFiles(new FolderListener() {
            @Override
            public void onLoadStarted() {
                loadingText.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLoadFinished(ArrayList<?> folders) {
                gridView = (GridView) findViewById(R.id.gridView1);
                gridView.setOnItemClickListener(FileMoveActivity.this);
                // The unchecked cast relies on the loader delivering FolderItem objects, which
                // onItemClick casts back from getItemAtPosition.
                FolderAdapter adapter = new FolderAdapter(FileMoveActivity.this, (List<FolderItem>) folders, oldFirst);
                gridView.setVisibility(View.VISIBLE);
                gridView.setAdapter(adapter);
                // An empty folder list keeps the loading text visible and changes it to "No
                // Folders".
                if (folders.size() > 0) loadingText.setVisibility(View.GONE);
                else {
                    loadingText.setVisibility(View.VISIBLE);
                    loadingText.setText("No Folders");
                }

            }
        });
        // The gesture is set up only when the "faceDown" preference is on. Any exception, such as
        // get(0) on an empty sensor list, is caught, and no listener is registered here.
        try {
            if (prefs.getBoolean("faceDown", false)) {
                selectedPos = prefs.getInt("selectedPos", 0);
                sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
                // Uses the first accelerometer reported. Registration is repeated in onResume and
                // removed in onStop.
                sensor = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
                sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
        } catch (Exception e) {

        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void onItemClick(AdapterView<?> parent, View view, int idx, long id) {
        FolderItem folder = (FolderItem) parent.getItemAtPosition(idx);
        final String destination = folder.path;
        // Compares names, not paths, so any folder whose name matches the source folder's name is
        // rejected.
        if (sourceName.equals(folder.name)) {
            Toast.makeText(getApplicationContext(), "source and destination folders can not be same", Toast.LENGTH_LONG).show();
        } else {
            final Dialog dialog = new Dialog(this, R.style.CustomDialogTheme);
            View confirmBox = getLayoutInflater().inflate(R.layout.delete_dialog, null);
            ((TextView) confirmBox.findViewById(R.id.tv_dialogText)).setTypeface(FileUtils.typeface);
            ((TextView) confirmBox.findViewById(R.id.tv_dialogText)).setText("Are you sure you want to move files(s) from \"" + sourceName + "\" to \"" + folder.name + "\" Folder?");
            ((TextView) confirmBox.findViewById(R.id.textView1)).setText("Confirm");
            dialog.setContentView(confirmBox);
            confirmBox.findViewById(R.id.rlDelete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    // The dialog is dismissed first, then the move starts, and the listener runs
                    // once FileMover reports completion.
                    new FileMover(FileMoveActivity.this, sourcePath, destination, items).moveFiles(new MoveListener(){
                                    @Override
                                    public void onFilesMoved(String filMoved) {
                                setResult(RESULT_OK);
                                // Resets the shared currentPath to this mode's root, so later
                                // readers of it start from the root again.
                                if (!fromFake) FileUtils.currentPath = getFilesDir() + "/lockerVault";
                                else FileUtils.currentPath = getFilesDir() + "/FVault";
                                finish();
                                Toast.makeText(getApplicationContext(), "file(s) Moved", Toast.LENGTH_LONG).show();
                            }
                                });
                }
            });
            confirmBox.findViewById(R.id.rlCancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The Up arrow is handled as Back, and the super call still runs afterwards.
        if (id == android.R.id.home) onBackPressed();
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // The exit animation is set on every pause, not only when the activity finishes.
        overridePendingTransition(0, R.anim.activity_exit_anim);
        super.onPause();
    }

    // Face-down gesture: runs the configured action once when the device is turned over
    private SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            try {
                // values[2] is acceleration along the device z axis in m/s². Lying face up reads
                // about +9.8 and face down about -9.8, which is what the two ranges bracket.
                float z = event.values[2];
                // Face-up readings (z between 9 and 10) do nothing. Only face-down (z between -10
                // and -9) triggers. onResume clears sensorTriggered, so the action runs at most
                // once per visit.
                if ((z > 9 && z < 10)) {
                } else if (z > -10 && z < -9 && !sensorTriggered) {
                    sensorTriggered = true;
                    // If "URL_Name" is missing, Uri.parse throws for case 2, and the outer catch
                    // swallows it after sensorTriggered is already set.
                    if (selectedPos == 1) {
                        String pkgName = prefs.getString("Package_Name", null);
                        FileUtils.launchApp(getApplicationContext(), getPackageManager(), pkgName);
                    }
                    if (selectedPos == 2) {
                        url = prefs.getString("URL_Name", null);
                        Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(browser);
                    }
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

    @Override
    protected void onResume() {
        // Cleared before re-registering, so the gesture can fire again each time the activity
        // comes back to the foreground.
        sensorTriggered = false;
        try {
            // Stays null unless the gesture was set up in onCreate, so otherwise nothing is
            // registered.
            if (sensorManager != null) {
                sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
        } catch (Exception e) {

        }
        super.onResume();
    }

    @Override
    protected void onStop() {
        try {
            if (sensorManager != null)
                sensorManager.unregisterListener(sensorListener);
        } catch (Exception e) {

        }
        // The lock check runs only when the telephony service was obtained in onCreate.
        if(telephonyManager!=null){
        final Timer timer = new Timer();
        TimerTask taskToExecute = new TimerTask() {
            @Override
            public void run(){
                try {
                    // A call in progress, or a foreground package other than this app, locks with
                    // false. The screen-off check below locks with true, so both can run in the
                    // same pass.
                    if (AppUtils.isCallActive(telephonyManager)
                            || !AppUtils.getForegroundPackage((getApplicationContext())).equals(
                            getPackageName())) {
                        try {
                            // Closes the other vault screens through their static instance fields
                            // before locking. Any exception is ignored so that lockApp still runs.
                            InitialActivity.instance.finish();
                            if (ViewAlbActivity.instance != null)
                                ViewAlbActivity.instance.finish();
                        } catch (Exception e) {
                        }
                        AppUtils.lockApp(FileMoveActivity.this, false);
                    }

                    if (!AppUtils.isScreenOn(powerManager)) {
                            try {
                                InitialActivity.instance.finish();
                                if (ViewAlbActivity.instance != null)
                                    ViewAlbActivity.instance.finish();
                            } catch (Exception e) {
                            }
                            AppUtils.lockApp(FileMoveActivity.this, true);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Cancelled inside the task, so the timer thread ends after this single run even
                // when an exception was caught.
                timer.cancel();
            }
        };
        // The one-shot check runs 1000 ms after onStop, and every onStop creates a new Timer,
        // which the task cancels once it has run.
        timer.schedule(taskToExecute, 1000);
    }
        super.onStop();
    }
}
