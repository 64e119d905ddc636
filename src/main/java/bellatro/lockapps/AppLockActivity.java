/*
 * Shows a PIN pad that unlocks either an app or the Wi-Fi/Bluetooth switch. onCreate reads the
 * passcode and the three intent extras that pick the target, inflates the saved theme layout and
 * shows the target's label and icon. Each key press appends a digit in onClick, and addDot draws
 * one dot and compares the whole entry with the passcode. A match runs unlock, which turns the
 * radio back on or drops the package from the requesting service's static lockedPackages, then
 * finishes. An entry grown too long counts as a failure, and five failures send the user home.
 */
package bellatro.lockapps;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.BitmapFactory;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import vault.goldclock.R;

/**
 * The lock screen as an activity, used where the app may not draw over other apps and for the
 * Wi-Fi/Bluetooth locks. The locked package is the one the engine that asked for the lock holds.
 */
public class AppLockActivity extends Activity implements View.OnClickListener {

    /**
     * A key's index in this array is the digit it enters: rl0 enters 0 and rl9 enters 9.
     */
    static final int[] KEYS = {R.id.rl0, R.id.rl1, R.id.rl2, R.id.rl3, R.id.rl4, R.id.rl5, R.id.rl6, R.id.rl7, R.id.rl8, R.id.rl9};

    SharedPreferences prefs;
    String passcode;
    String enteredPin = "";
    LinearLayout dotsContainer;
    boolean fromAccess, wifiLock, btLock;
    /**
     * Counts entries that grew past 12 digits; it lives only in this activity instance, so a
     * recreate resets it to zero.
     */
    int failCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // With no saved passcode the PIN defaults to 0000.
        passcode = prefs.getString("passcode", "0000");
        fromAccess = getIntent().getBooleanExtra("fromAccess", false);
        wifiLock = getIntent().getBooleanExtra("wifiLock", false);
        btLock = getIntent().getBooleanExtra("btLock", false);
        int layoutId = prefs.getInt("layoutId", R.layout.lock_themepolygon);
        try {
            // A saved layoutId that is not a lock_theme layout, or no longer resolves to a
            // resource, falls back to the polygon theme. Every layout used here must contain all
            // the ids looked up below.
            if (!getResources().getResourceEntryName(layoutId).startsWith("lock_theme"))
                layoutId = R.layout.lock_themepolygon;
        } catch (Exception e) {
            layoutId = R.layout.lock_themepolygon;
        }
        setContentView(layoutId);
        dotsContainer = (LinearLayout) findViewById(R.id.ll_dots);
        for (int key : KEYS)
            findViewById(key).setOnClickListener(this);
        findViewById(R.id.rlDelete).setOnClickListener(this);
        findViewById(R.id.rlHome).setOnClickListener(this);
        findViewById(R.id.rlThemeIcon).setOnClickListener(this);
        // The screen is PIN-only: the pattern switch and the forgot-passcode link are hidden.
        findViewById(R.id.btnPattern).setVisibility(View.GONE);
        findViewById(R.id.tvForget).setVisibility(View.GONE);

        File bg = new File(getFilesDir() + "/lock_bg.jpg");
        if (bg.exists())
            ((ImageView) findViewById(R.id.ivBg)).setImageBitmap(BitmapFactory.decodeFile(bg.getPath()));

        TextView label = (TextView) findViewById(R.id.lock_textView1);
        if (wifiLock) {
            label.setText("Wifi");
            findViewById(R.id.iv_appicon).setBackgroundResource(R.drawable.applock_wifi);
        } else if (btLock) {
            label.setText("Bluetooth");
            findViewById(R.id.iv_appicon).setBackgroundResource(R.drawable.applock_bluetooth);
        } else {
            // If the package cannot be resolved, for example because it is null or uninstalled,
            // the label and icon keep the layout's defaults.
            try {
                ApplicationInfo info = getPackageManager().getApplicationInfo(lockedPackage(), 0);
                label.setText(info.loadLabel(getPackageManager()));
                findViewById(R.id.iv_appicon).setBackgroundDrawable(info.loadIcon(getPackageManager()));
            } catch (Exception e) {
            }
        }
    }

    /**
     * The accessibility path records its target in MyAccessibilityService.foregroundPackage and
     * the service path in BellaTroService.pendingPackage; unlock makes the same choice again.
     */
    String lockedPackage() {
        return fromAccess ? MyAccessibilityService.foregroundPackage : BellaTroService.pendingPackage;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.rlHome) {
            onBackPressed();
        } else if (id == R.id.rlThemeIcon) {
            startActivityForResult(new Intent(this, ApplockThemesActivity.class).putExtra("fromLock", true), 1);
        } else if (id == R.id.rlDelete) {
            if (enteredPin.length() > 0) {
                enteredPin = enteredPin.substring(0, enteredPin.length() - 1);
                dotsContainer.removeViewAt(dotsContainer.getChildCount() - 1);
            }
        } else {
            // Any other clicked view is taken as a digit key; its index in KEYS is appended, and
            // addDot runs even if no key matched.
            for (int i = 0; i < KEYS.length; i++) {
                if (KEYS[i] == id)
                    enteredPin += i;
            }
            addDot();
        }
    }

    void addDot() {
        // The entry is checked after every digit, so a 13th digit means no prefix ever matched.
        // For example, with passcode 1234, thirteen zeros clears the dots and shakes the row, and
        // the fifth such reset goes to the home screen.
        if (enteredPin.length() > 12) {
            enteredPin = "";
            dotsContainer.removeAllViews();
            dotsContainer.startAnimation(AnimationUtils.loadAnimation(this, R.anim.wrong_pass_shake));
            if (++failCount >= 5) {
                Toast.makeText(getApplicationContext(), "Maximum Try Over", Toast.LENGTH_SHORT).show();
                onBackPressed();
            }
            return;
        }
        // Each dot is 10dp square with side margins of half that size, e.g. 20px with 10px margins
        // at density 2.
        int size = (int) AppUtils.dpToPx(10, this);
        FrameLayout frm = new FrameLayout(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
        params.setMargins(size / 2, 2, size / 2, 2);
        frm.setLayoutParams(params);
        ImageView dot = new ImageView(this);
        dot.setBackgroundResource(R.drawable.shape_circle);
        frm.addView(dot);
        dotsContainer.addView(frm);
        // Compared after each digit, so unlock fires as soon as the entry equals the passcode,
        // with no confirm key.
        if (enteredPin.equals(passcode))
            unlock();
    }

    void unlock() {
        try {
            if (wifiLock) {
                // The disabled flag is cleared before the radio is turned on; if enabling throws,
                // only a toast is shown and the activity still finishes.
                prefs.edit().putBoolean("wifiDisabled", false).commit();
                ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
            } else if (btLock) {
                prefs.edit().putBoolean("btDisabled", false).commit();
                BluetoothAdapter.getDefaultAdapter().enable();
            }
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "not able to start " + (wifiLock ? "WiFi" : "Bluetooth"), Toast.LENGTH_SHORT).show();
        }
        // For apps, removing the package from the requesting service's lockedPackages is the only
        // unlock step; fromAccess picks the service, the same choice lockedPackage makes.
        if (!wifiLock && !btLock) {
            if (fromAccess)
                MyAccessibilityService.lockedPackages.remove(MyAccessibilityService.foregroundPackage);
            else if (BellaTroService.lockedPackages != null)
                BellaTroService.lockedPackages.remove(BellaTroService.pendingPackage);
        }
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1 is the theme picker; on OK the activity is recreated so onCreate inflates the
        // newly saved layout, which also clears the entered PIN and the failure count.
        if (requestCode == 1 && resultCode == RESULT_OK)
            recreate();
    }

    @Override
    public void onBackPressed() {
        // Back, the home key and the fifth failure all start the launcher in a new task and finish
        // this screen without unlocking the target.
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(startMain);
        finish();
    }
}
