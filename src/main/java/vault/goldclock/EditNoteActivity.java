/*
 * Opens a plain-text note whose path arrives in the "filePath" intent extra. It creates the file
 * empty when it does not exist, and otherwise loads its lines into the editor. The save menu item
 * refuses an empty note; any other text goes through saveNote, which writes the text back and
 * closes the screen. When "faceDown" is on, the accelerometer can fire one configured action per
 * resume. On stop, a one-second check finishes the related screens and locks the app when the user
 * has left or the screen is off.
 */
package vault.goldclock;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import bellatro.lockapps.AppUtils;
import com.swipebacklayout.SwipeBackLayout;

public class EditNoteActivity extends com.swipebacklayout.SwipeBackActivity {

    EditText noteText;
    Toolbar toolbar;
    File noteFile;
    /**
     * Read once in onCreate. Both loading and saveNote use this same path, so a save overwrites
     * the file that was opened.
     */
    String filePath;
    SharedPreferences preferences;
    PowerManager powerManager;
    TelephonyManager telephonyManager;
    SensorManager sensorManager;
    Sensor sensor;
    public int selectedPosition;
    boolean actionTriggered;
    String urlName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_note);
        getSwipeBackLayout().setEdgeTrackingEnabled(SwipeBackLayout.EDGE_LEFT);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        preferences = PreferenceManager.getDefaultSharedPreferences(EditNoteActivity.this);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        TextView dateTv = (TextView) findViewById(R.id.tv_for_Date);
        dateTv.setTypeface(FileUtils.typeface);
        noteText = (EditText) findViewById(R.id.etText);
        filePath = getIntent().getStringExtra("filePath");
        noteFile = new File(filePath);
        String nameFile = noteFile.getName();
        try {
            // The title is the file name up to its last dot, so "shopping.txt" gives "shopping". A
            // name with no dot makes lastIndexOf return -1, substring throws, and the default
            // title stays.
            String name = nameFile.substring(0, nameFile.lastIndexOf("."));
            getSupportActionBar().setTitle(name);
        } catch (Exception e) {
        }
        if (!noteFile.exists()) {
            try {
                // A missing file is created empty so the editor starts blank. A failure is only
                // printed.
                noteFile.createNewFile();

            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            StringBuilder stringBuilder = new StringBuilder();
            try {
                BufferedReader bufferedReader = new BufferedReader(new FileReader(noteFile));
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    // Every line gets a "\n", so file text "a\nb" loads as "a\nb\n". A later save
                    // writes that trailing newline back.
                    stringBuilder.append(line).append("\n");
                }
                noteText.setText(stringBuilder);
                try {
                    // Puts the cursor just before the final added newline. An empty file gives
                    // length 0, so the selection is -1, which throws and is ignored.
                    noteText.setSelection(stringBuilder.length() - 1);
                } catch (Exception e) {
                }
                bufferedReader.close();
            } catch (IOException e) {

            }
        }
        // Shows the time the screen opened, not the file's modification time: abbreviated month,
        // day, then 12-hour time with the AM/PM marker.
        String dateTime = new SimpleDateFormat("MMM,d hh:mm:a").format(Calendar.getInstance().getTime());
        dateTv.setText(dateTime);
        noteText.setTypeface(FileUtils.typeface);
        try {
            // Same gating as the face-down setup on the icon screen: with the preference off,
            // sensorManager stays null and the resume and stop hooks skip it.
            if (preferences.getBoolean("faceDown", false)) {
                selectedPosition = preferences.getInt("selectedPos", 0);
                sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
                sensor = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
                sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_note, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_save) {
            // Only an empty string is refused, so a note of only spaces is still saved. Returning
            // true consumes the click.
            if (noteText.getText().toString().length() < 1) {
                Snackbar.make(noteText, "Can not save empty note", Snackbar.LENGTH_SHORT).show();
                return true;
            } else {
                // saveNote finishes the activity when the write succeeds, and the click still
                // passes to super afterwards.
                saveNote();
            }

        } else if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Replaces the whole file with the editor text, using the platform default charset. It
     * finishes the activity only when the write succeeds, and otherwise says so and stays open.
     */
    private void saveNote() {
        OutputStreamWriter outputStreamWriter = null;
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(new File(filePath));
            outputStreamWriter = new OutputStreamWriter(fileOutputStream);
            outputStreamWriter.write(noteText.getText().toString());
            outputStreamWriter.close();
            setResult(RESULT_OK);
            finish();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Snackbar.make(noteText, "Can not save note", Snackbar.LENGTH_SHORT).show();
        } catch (IOException e) {
            e.printStackTrace();
            // closeQuietly accepts a null writer and ignores errors while closing.
            org.apache.commons.io.IOUtils.closeQuietly(outputStreamWriter);
            Snackbar.make(noteText, "Can not save note", Snackbar.LENGTH_SHORT).show();
        }

    }

    @Override
    protected void onPause() {
        overridePendingTransition(0, R.anim.activity_exit_anim);
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem item = toolbar.getMenu().findItem(R.id.action_save);
        SpannableString s = new SpannableString(item.getTitle());
        // Colours the whole save title white each time the menu is prepared, using span flag 0.
        s.setSpan(new ForegroundColorSpan(Color.parseColor("#ffffff")), 0, s.length(), 0);
        item.setTitle(s);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        // Reset on each resume so that one face-down action can fire per visit.
        actionTriggered = false;
        /** Register sensors again
         *
         */
        try {
            if (sensorManager != null)
                sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        } catch (Exception e) {

        }
        super.onResume();
    }

    /**
     * Triggers the configured action once when the device is turned face down
     */
    private SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            float zValue;
            try {
                zValue = event.values[2];
                /**
                 * detect Face down to trigger actions
                 */
                if (!(zValue > 9 && zValue < 10) && zValue > -10 && zValue < -9) {
                    if (!actionTriggered) {
                        // The flag is set before the action. A failed action is swallowed by the
                        // catch and blocks further actions until onResume.
                        actionTriggered = true;
                        if (selectedPosition == 1) { //Launch App Now
                            String packageName = preferences.getString("Package_Name", null);
                            FileUtils.launchApp(getApplicationContext(), getPackageManager(), packageName);
                        }
                        if (selectedPosition == 2) { // Display Specific Website
                            urlName = preferences.getString("URL_Name", null);
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlName));
                            startActivity(intent);
                        }
                        if (selectedPosition == 0) { //go back to Home Screen
                            Intent startMain = new Intent(Intent.ACTION_MAIN);
                            startMain.addCategory(Intent.CATEGORY_HOME);
                            startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(startMain);
                        }
                    }

                }

            } catch (Exception e) {
            }

        }
    };

    @Override
    public void onStop() {
        // Here super.onStop runs first, and the listener is unregistered after it.
        super.onStop();
        try {
            if (sensorManager != null)
                sensorManager.unregisterListener(sensorListener);
        } catch (Exception e) {
        }
        if (telephonyManager != null) {
            // Checks one second later whether the app has left the foreground or the screen went off

            final Timer timer = new Timer();
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    try {
                        // This branch finishes InitialActivity and ViewAlbActivity without a null
                        // check. A null instance throws to the outer catch, which skips lockApp
                        // and the screen-off check, though timer.cancel still runs.
                        if (AppUtils.isCallActive(telephonyManager) || !AppUtils.getForegroundPackage(getApplicationContext()).equals(getPackageName())) {
                            InitialActivity.instance.finish();
                            ViewAlbActivity.instance.finish();
                            AppUtils.lockApp(EditNoteActivity.this, false);
                        }
                        // When the screen is off, the other two screens are finished inside their
                        // own try, then this activity finishes, and lockApp is called with true.
                        if (!AppUtils.isScreenOn(powerManager)) {
                            try {
                                ViewAlbActivity.instance.finish();
                                InitialActivity.instance.finish();
                            } catch (Exception e) {
                            }
                            finish();
                            AppUtils.lockApp(EditNoteActivity.this, true);
                        }
                    } catch (Exception e) {
                    }
                    timer.cancel();
                }
            };
            // The task runs once after 1000 ms on the timer's own thread, and the cancel at its
            // end stops that thread.
            timer.schedule(timerTask, 1000);
        }
    }
}
