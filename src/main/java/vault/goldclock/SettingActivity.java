/*
 * Settings screen: onCreate wires every settings row to the shared click handler, restores switch
 * states and the chosen face-down action from the default SharedPreferences, and checks for
 * fingerprint and accelerometer support. Every preference write goes through the one editor field
 * and is committed straight away. The face-down feature spans several parts: the face switch
 * registers faceDownListener, the option dialog callback and the app-picker or website dialogs
 * store selectedPos together with a package or URL, and the listener reads those values to go
 * home, launch the app or open the URL. onResume re-arms the one-shot trigger, and onStop
 * unregisters the sensor and schedules a one-second check that may lock the app.
 */
package vault.goldclock;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentManager;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welletia.MyAdmin;
import com.swipebacklayout.SwipeBackActivity;
import com.swipebacklayout.SwipeBackLayout;
import app.adapter.AppInfoAdapter;
import bellatro.lockapps.AppUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

import bellatro.lockapps.ApplockSettingActivity;

/**
 * Serves as the click listener for the settings rows, as the checked-change listener for the
 * fingerprint and face-down switches, and as the OptionDialog callback; the sound switch has its
 * own inline listener instead.
 */
public class SettingActivity extends SwipeBackActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, OptionDialog.OptionListener {

    /**
     * Default shared preferences, plus one editor reused by every handler; each write path calls
     * commit, which writes synchronously, so the values are on disk before another screen reads
     * them.
     */
    SharedPreferences prefs;
    SharedPreferences.Editor editor;
    SwitchCompat fingerSwitch;
    SwitchCompat faceSwitch;
    SwitchCompat soundSwitch;
    /**
     * Face-down action code, persisted as selectedPos: 0 sends the user to the home screen, 1
     * launches the package in Package_Name, and 2 opens the URL in URL_Name; onCreate restores it
     * with 0 as the default.
     */
    public int selectedPosition;
    TextView actionText;
    String selectedPackage;
    FingerprintManager fingerprintManager;
    /**
     * Set true when an app is picked or the stored URL is opened, and set false by the website
     * dialog's cancel button or an invalid URL.
     */
    boolean pendingAction = false;
    /**
     * Radio index last reported by OptionDialog, overwritten in the branches below.
     */
    public int selectedOption;
    KeyguardManager keyguardManager;
    boolean hasAccelerometer;
    Sensor accelerometer;
    TextView warningText;
    // Face down feature related objects
    SensorManager sensorManager;
    PowerManager powerManager;
    TelephonyManager telephonyManager;
    int lastAction;
    /**
     * Static handle to the most recently created settings screen, assigned in onCreate.
     */
    public static SettingActivity instance;
    String savedUrl;
    /**
     * URL accepted in the website dialog after a scheme has been added; savedUrl holds the value
     * the sensor listener reads back from preferences.
     */
    String websiteUrl;
    // Flag to determine whether the face down feature is enabled or disabled
    boolean faceDownEnabled;
    // Variable used in order to avoid triggering additional actions (triggered several times by the sensor)
    boolean faceDownTriggered;

    /**
     * Callback from OptionDialog with the chosen radio index. Index 0 is stored at once, while
     * indices 1 and 2 only open a dialog; selectedPosition and the stored keys change later,
     * inside that dialog's handler, once the user confirms.
     */
    @Override
    public void onOptionSelected(int i) {
        selectedOption = i;
        switch (selectedOption) {
            case 0:
                selectedPosition = 0;
                // Marker string written only for the close option; the face-down listener itself
                // decides by selectedPos.
                editor.putString("CloseAppIns", "CLS_APP");
                editor.putInt("selectedPos", selectedPosition);
                editor.commit();
                actionText.setText(getResources().getString(R.string.action_close_app));
                break;
            case 1:
                showAppPicker();
                // The picker is not modal in code, so this test sees pendingAction as earlier
                // picks or cancels left it, not the result of the dialog just opened.
                if (pendingAction) {
                    selectedOption = selectedPosition;
                } else {
                    selectedOption = i;
                }
                break;
            case 2:
                showWebsiteDialog();
                if (pendingAction) {
                    selectedOption = selectedPosition;
                } else {
                    selectedOption = i;
                }
                break;
        }
    }

    /**
     * Builds a view intent for the page id stored in resources: a deep link into the Facebook app
     * when that app is installed, with the link form chosen by its version code, or the plain web
     * address otherwise.
     */
    public void openFacebookPage(Context context) {
        String facebookUrl = "https://www.facebook.com/" + getResources().getString(R.string.facebookPageId);
        String pageId = getResources().getString(R.string.facebookPageId);
        PackageManager packageManager = context.getPackageManager();
        Intent facebookIntent;
        try {
            // getPackageInfo throws NameNotFoundException when the package is absent, which sends
            // control to the web-URL fallback below.
            int versionCode = packageManager.getPackageInfo("com.facebook.katana", 0).versionCode;
            // Installed versions at or above this version code get the facewebmodal link that
            // wraps the full web URL; older versions get the page-id link.
            if (versionCode >= 3002850) { //newer versions of fb app
                facebookIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://facewebmodal/f?href=" + facebookUrl));
            } else { //older versions of fb app
                facebookIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/" + pageId));
            }
        } catch (PackageManager.NameNotFoundException e) {
            facebookIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(facebookUrl)); //normal web url
        }
        // If nothing handles the fb scheme, startActivity throws ActivityNotFoundException; the
        // Follow row in onClick catches this and opens the web page instead.
        startActivity(facebookIntent);
    }

    /**
     * Keeps only installed apps that have a launcher intent, so packages with no launchable
     * activity never appear in the picker; the order is whatever the package manager returns.
     */
    public List<ApplicationInfo> getLaunchableApps(Context ctx) {
        List<ApplicationInfo> launchableAppNames = new ArrayList<>();
        PackageManager pm = ctx.getPackageManager();
        // GET_META_DATA makes the returned ApplicationInfo objects carry their metadata bundles as
        // well.
        List<ApplicationInfo> apps = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo info : apps) {
            Intent launchIntent = pm.getLaunchIntentForPackage(info.packageName);
            if (launchIntent != null)
                launchableAppNames.add(info);
        }
        return launchableAppNames;
    }

    protected void sendContactMail() {
        String to = getResources().getString(R.string.contact_mail);
        String[] TO = {to};
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setData(Uri.parse("mailto:"));
        // Intent.setType clears the mailto data set just above, so the chooser offers any
        // text/plain sender, and the recipient comes only from EXTRA_EMAIL.
        emailIntent.setType("text/plain");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, TO);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
        try {
            startActivity(Intent.createChooser(emailIntent, "Send mail"));
        } catch (android.content.ActivityNotFoundException ex) {
            Toast.makeText(getApplicationContext(), "There is no email client installed in your phone.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Asks for a URL and, on valid input, stores it as the face-down target. The buttons are
     * created with null listeners and rewired in onShow, so pressing OK with an invalid URL leaves
     * the dialog open instead of closing it automatically.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void showWebsiteDialog() {
        AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On Lollipop and later the material light alert theme is used; older releases get the
            // default dialog theme.
            builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert);
        } else builder = new AlertDialog.Builder(this);
        builder.setTitle("New Website");
        builder.setMessage("Enter your URL here").setPositiveButton("OK", null).setNegativeButton("CANCEL", null);

        // Back presses and outside taps do not close the dialog, so it only closes through the two
        // buttons handled below.
        builder.setCancelable(false);
        final EditText input = new EditText(getApplicationContext());
        input.setTextColor(Color.BLACK);
        input.setTypeface(FileUtils.typeface);
        // The email-address variation gives a keyboard without auto-capitalisation, which suits
        // typing hosts and paths.
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        final AlertDialog dialog = builder.create();
        dialog.setView(input);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(final DialogInterface dialogInterface) {

                // getButton returns the buttons only after the dialog is shown, which is why the
                // listeners are attached here rather than at build time.
                Button b = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        String url = input.getEditableText().toString();
                        if (android.util.Patterns.WEB_URL.matcher(url).matches()) {
                            if (!url.startsWith("https://") && !url.startsWith("http://"))
                                url = "http://" + url;
                            websiteUrl = url;
                            dialogInterface.dismiss();
                            // Commits the action code and the URL together, so the listener never
                            // sees code 2 without a URL saved by this dialog.
                            selectedPosition = 2;
                            editor.putString("URL_Name", websiteUrl);
                            editor.putInt("selectedPos", selectedPosition);
                            editor.commit();
                            actionText.setText(getResources().getString(R.string.action_website) + url);
                        } else {
                            // The dialog stays open on invalid input, so the user can correct the
                            // text or press cancel.
                            Toast.makeText(getApplicationContext(), "INVALID URL", Toast.LENGTH_SHORT).show();
                            pendingAction = false;
                            selectedOption = 2;
                        }
                        lastAction = 2;
                    }
                });

                Button n = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                n.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // Cancel changes no stored value, so the previously saved face-down action
                        // stays in effect.
                        dialog.dismiss();
                        pendingAction = false;
                    }
                });

            }
        });
        dialog.show();
    }

    /**
     * Opens a plain dialog that lists launchable apps; tapping a row saves the package and its
     * label, sets face-down action 1, commits, closes the dialog and updates the summary text.
     */
    public void showAppPicker() {
        AppInfoAdapter adapter = new AppInfoAdapter(SettingActivity.this, getLaunchableApps(SettingActivity.this), getPackageManager());
        final Dialog appPickerDialog = new Dialog(SettingActivity.this);
        appPickerDialog.setContentView(R.layout.app_layout);
        ListView list = (ListView) appPickerDialog.findViewById(R.id.lvApp);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The row index is resolved through the adapter, so the item matches the list the
                // adapter was built from.
                ApplicationInfo app = (ApplicationInfo) adapterView.getAdapter().getItem(i);
                selectedPackage = app.packageName;
                editor.putString("Package_Name", selectedPackage);
                // The label is a CharSequence; concatenating it with an empty string stores it as
                // plain text.
                editor.putString("app_name", "" + app.loadLabel(getPackageManager()));
                pendingAction = true;
                selectedPosition = 1;
                editor.putInt("selectedPos", selectedPosition);
                editor.commit();
                lastAction = 1;
                appPickerDialog.dismiss();
                // Reads the label back from preferences after the commit, so the summary matches
                // what onCreate would show after a restart.
                actionText.setText(getResources().getString(R.string.action_another_app) + prefs.getString("app_name", ""));
            }
        });
        appPickerDialog.show();
    }

    private SensorEventListener faceDownListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            // values[2] is the acceleration along the axis that points out of the screen, in
            // metres per second squared.
            float z = event.values[2];
            // The bounds are exclusive, so -9.8 passes but -10 and -9 do not. The flag makes the
            // action fire once; onResume clears it when the user comes back.
            if (z > -10 && z < -9 && !faceDownTriggered) {
                // Gravity on the z axis is close to -9.8 when the screen faces down
                faceDownTriggered = true;
                // Each branch reads its target from preferences rather than from fields, so a
                // value saved by the dialogs is still used after the activity has been recreated.
                if (selectedPosition == 1) {
                    String packageName = prefs.getString("Package_Name", null);
                    FileUtils.launchApp(getApplicationContext(), getPackageManager(), packageName);
                }

                // Opens the stored URL in whatever app handles a view intent for it, usually the
                // browser.
                if (selectedPosition == 2) {
                    savedUrl = prefs.getString("URL_Name", null);
                    Intent showURl = new Intent(Intent.ACTION_VIEW, Uri.parse(savedUrl));
                    startActivity(showURl);
                    pendingAction = true;
                    selectedPosition = 2;
                }

                // These are separate if statements, not else-if; branch 2 sets selectedPosition to
                // 2 again, so this branch cannot also fire in the same event.
                if (selectedPosition == 0) {
                    Intent home = new Intent(Intent.ACTION_MAIN);
                    home.addCategory(Intent.CATEGORY_HOME);
                    // NEW_TASK brings the launcher forward as its own task, which moves this
                    // screen to the background the way pressing home would.
                    home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(home);
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    /**
     * Reuses ManageSpaceActivity, with the CHANGE extra set to true, and plays a shrink-then-grow
     * transition.
     */
    public void openChangePassword() {
        Intent intent = new Intent(getApplicationContext(), ManageSpaceActivity.class);
        intent.putExtra("CHANGE", true);
        startActivity(intent);
        overridePendingTransition(R.anim.calc_shrinktomiddle, R.anim.calc_grow_from_middle);
    }

    /**
     * Handles the fingerprint and face-down switches; both paths end in the single commit at the
     * bottom.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        switch (compoundButton.getId()) {
            case R.id.finger_btn:
                editor.putBoolean("isFinger", isChecked);
                if (isChecked) {
                    // Whether the toggle is on or off, a toast is shown alongside the stored
                    // isFinger flag.
                    Toast.makeText(getApplicationContext(), "Awesome. You can use fingerprint for both app lock and a Clock", Toast.LENGTH_SHORT).show();
                } else if (!isChecked)
                    Toast.makeText(getApplicationContext(), "Fingerprint Disabled", Toast.LENGTH_SHORT).show();
                break;
            case R.id.face_btn:
                if (isChecked) {
                    // Without an accelerometer the feature cannot work, so the switch is turned
                    // back off.
                    if (hasAccelerometer) {
                        editor.putBoolean("faceDown", true);
                        faceDownEnabled = true;
                        // Use the accelerometer to detect when the device is placed face down
                        sensorManager.registerListener(faceDownListener, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
                    } else {
                        Toast.makeText(getApplicationContext(), "Accelerometer sensor is not preset to avail this function.", Toast.LENGTH_LONG).show();
                        // Unchecking the switch re-enters this method with isChecked false, which
                        // writes faceDown false; the unregister is skipped because faceDownEnabled
                        // is still false.
                        faceSwitch.setChecked(false);
                    }
                } else {
                    editor.putBoolean("faceDown", false);
                    // Guarded by the flag so that only a listener this screen actually registered
                    // is removed.
                    if (faceDownEnabled) sensorManager.unregisterListener(faceDownListener);
                    faceDownEnabled = false;
                }
                break;
        }
        editor.commit();
    }

    /**
     * Dispatches on the tapped row's view id. Rows that hold a switch only flip that switch, and
     * the switch listener does the storing; other rows start settings screens or external intents.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rlFaceDown:
                faceSwitch.setChecked(!faceSwitch.isChecked());
                break;
            case R.id.rlFaceDownAction:
                // Passes the current action code so the option dialog can pre-select it.
                FragmentManager fm = getFragmentManager();
                OptionDialog optionDialog = new OptionDialog();
                Bundle bundle = new Bundle();
                bundle.putInt("position", selectedPosition);
                optionDialog.setArguments(bundle);
                optionDialog.show(fm, "alert_dialog_radio");
                break;
            case R.id.btnApplocksettings:
                Intent intentApplock = new Intent(getApplicationContext(), ApplockSettingActivity.class);
                startActivity(intentApplock);
                overridePendingTransition(R.anim.activity_enter_animation, android.R.anim.fade_out);
                break;
            case R.id.rl_Advanced:
                Intent intentAdvanced = new Intent(getApplicationContext(), AdvancedSettings.class);
                startActivity(intentAdvanced);
                overridePendingTransition(R.anim.activity_enter_animation, android.R.anim.fade_out);
                break;
            case R.id.rlFingerMode:
                fingerSwitch.setChecked(!fingerSwitch.isChecked());
                break;
            case R.id.rlPrivacyPolicy:
                String url = "https://app-policy.example/privacy-policy/";
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
                break;
            case R.id.rlSound:
                soundSwitch.setChecked(!soundSwitch.isChecked());
                break;
            case R.id.rl_recovery:
                Intent setEmail = new Intent(getApplicationContext(), SetEmailActivity.class);
                setEmail.putExtra("fromReset", true);
                startActivity(setEmail);
                overridePendingTransition(R.anim.activity_enter_animation, android.R.anim.fade_out);
                break;
            case R.id.rl_recovery_:
                Intent security = new Intent(getApplicationContext(), SecurityQuestionsActivity.class);
                security.putExtra("fromReset", true);
                security.putExtra("fromSetting", true);
                startActivity(security);
                // Unlike the other rows, this one finishes the settings screen, so going back from
                // the questions screen does not return here.
                this.finish();
                overridePendingTransition(R.anim.activity_enter_animation, android.R.anim.fade_out);
                break;
            case R.id.rl_imageviewer:
                Intent imageviewer = new Intent(getApplicationContext(), PictureViewerSettings.class);
                startActivity(imageviewer);
                overridePendingTransition(R.anim.activity_enter_animation, android.R.anim.fade_out);
                break;
            case R.id.rl_changePassword:
                openChangePassword();
                break;
            case R.id.rl_uninstall_protection:
                // Flushes any pending edits before the admin permission screen opens.
                editor.commit();
                Intent intentUninstallProtect = new Intent(getApplicationContext(), AdminPermissionActivity.class);
                startActivity(intentUninstallProtect);
                overridePendingTransition(R.anim.activity_enter_animation, android.R.anim.fade_out);
                break;
            case R.id.rl_rateApp:
                // The store page is built from this app's own package name; the Like Us row below
                // opens the same page.
                String url1 = "https://play.google.com/store/apps/details?id=" + getPackageName();
                Intent i1 = new Intent(Intent.ACTION_VIEW);
                i1.setData(Uri.parse(url1));
                startActivity(i1);
                break;
            case R.id.rl_likeUs:
                String urlLikeUs = "https://play.google.com/store/apps/details?id=" + getPackageName();
                Intent i0 = new Intent(Intent.ACTION_VIEW);
                i0.setData(Uri.parse(urlLikeUs));
                startActivity(i0);
                break;
            case R.id.rl_Follow:
                // Any exception from the deep link, such as a missing handler for the fb scheme,
                // falls back to the plain web page.
                try {
                    openFacebookPage(this);
                } catch (Exception e) {
                    String fbpage = "https://www.facebook.com/" + getResources().getString(R.string.facebookPageId);
                    Intent like = new Intent(Intent.ACTION_VIEW);
                    like.setData(Uri.parse(fbpage));
                    startActivity(like);
                }
                break;
            case R.id.rl_Contact:
                sendContactMail();
                break;
            case R.id.rl_shareApp:
                Intent share = new Intent();
                share.setAction(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.shareApp));
                startActivity(Intent.createChooser(share, "Share via"));
                break;
            case R.id.rl_fake:
                Intent intentFake = new Intent(getApplicationContext(), FakePasswordActivity.class);
                startActivity(intentFake);
                overridePendingTransition(R.anim.activity_enter_animation, android.R.anim.fade_out);
                break;
        }
    }

    /**
     * Shows the tapped view's tag as a long toast; onCreate attaches it to the fingerprint row
     * when no fingerprint is enrolled or no secure lock screen is set.
     */
    View.OnClickListener toastClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            String hint = (String) view.getTag();
            Toast.makeText(getApplicationContext(), hint, Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Builds the screen. prefs and editor are created before any listener is attached, because
     * every listener commits through editor, and each switch gets its saved checked state before
     * its listener, so restoring that state writes nothing back.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_setting);
        getSwipeBackLayout().setEdgeTrackingEnabled(SwipeBackLayout.EDGE_LEFT);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Assigned before the rest of setup, so other classes can reach this instance while
        // onCreate is still running.
        instance = this;

        // Instantiates power manager and telephony manager objects
        powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        editor = prefs.edit();

        assert getSupportActionBar() != null;
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        View fingerRow = findViewById(R.id.rlFingerMode);
        findViewById(R.id.rl_changePassword).setOnClickListener(this);
        findViewById(R.id.rl_uninstall_protection).setOnClickListener(this);
        findViewById(R.id.rl_rateApp).setOnClickListener(this);
        findViewById(R.id.rl_recovery).setOnClickListener(this);
        findViewById(R.id.rl_recovery_).setOnClickListener(this);
        findViewById(R.id.rl_shareApp).setOnClickListener(this);
        findViewById(R.id.rl_likeUs).setOnClickListener(this);
        findViewById(R.id.rl_Follow).setOnClickListener(this);
        findViewById(R.id.rl_Contact).setOnClickListener(this);
        findViewById(R.id.rlFaceDown).setOnClickListener(this);
        findViewById(R.id.rlFaceDownAction).setOnClickListener(this);
        findViewById(R.id.rlPrivacyPolicy).setOnClickListener(this);
        findViewById(R.id.btnApplocksettings).setOnClickListener(this);
        findViewById(R.id.rl_Advanced).setOnClickListener(this);
        findViewById(R.id.rl_fake).setOnClickListener(this);
        findViewById(R.id.rl_imageviewer).setOnClickListener(this);
        fingerSwitch = (SwitchCompat) findViewById(R.id.finger_btn);
        faceSwitch = (SwitchCompat) findViewById(R.id.face_btn);
        faceDownEnabled = prefs.getBoolean("faceDown", false);
        faceSwitch.setChecked(faceDownEnabled);
        findViewById(R.id.rlSound).setOnClickListener(this);
        faceSwitch.setOnCheckedChangeListener(this);
        boolean isSwitchChecked = prefs.getBoolean("sound_flag", true);
        soundSwitch = (SwitchCompat) findViewById(R.id.sound_btn);
        soundSwitch.setChecked(isSwitchChecked);
        soundSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                editor.putBoolean("sound_flag", b);
                editor.commit();
            }
        });

        // FingerprintManager is available only from API 23; on earlier releases the fingerprint
        // row is hidden.
        if (android.os.Build.VERSION.SDK_INT >= 23) {
            keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            fingerprintManager = (FingerprintManager) getSystemService(Context.FINGERPRINT_SERVICE);
            if (fingerprintManager.isHardwareDetected()) {
                // The fingerprint switch works only when the lock screen is secure and at least
                // one fingerprint is enrolled; otherwise the row shows a hint toast and the switch
                // is disabled.
                if (keyguardManager.isKeyguardSecure() && fingerprintManager.hasEnrolledFingerprints()) {
                    fingerRow.setOnClickListener(this);
                    fingerSwitch.setChecked(prefs.getBoolean("isFinger", false));
                    fingerSwitch.setOnCheckedChangeListener(this);
                } else {
                    fingerRow.setTag("Please set atLeast one fingerprint on your phone");
                    fingerRow.setOnClickListener(toastClickListener);
                    fingerSwitch.setClickable(false);
                    fingerSwitch.setEnabled(false);
                }
            } else {
                // Hide the finger print option if no hardware support available
                fingerRow.setVisibility(View.GONE);
            }
        } else {
            fingerRow.setVisibility(View.GONE);
        }

        ((TextView) findViewById(R.id.tvRecovery)).setTypeface(FileUtils.typeface);
        ((TextView) findViewById(R.id.tvChangePasscode)).setTypeface(FileUtils.typeface);
        ((TextView) findViewById(R.id.tvUninstall)).setTypeface(FileUtils.typeface);
        ((TextView) findViewById(R.id.tvRate)).setTypeface(FileUtils.typeface);
        ((TextView) findViewById(R.id.tvTellFriends)).setTypeface(FileUtils.typeface);
        ((TextView) findViewById(R.id.tvLikeUs)).setTypeface(FileUtils.typeface);
        ((TextView) findViewById(R.id.tvFollow)).setTypeface(FileUtils.typeface);
        ((TextView) findViewById(R.id.tvContact)).setTypeface(FileUtils.typeface);
        ((TextView) findViewById(R.id.textView3)).setTypeface(FileUtils.typeface);
        ((TextView) findViewById(R.id.textView4)).setTypeface(FileUtils.typeface);
        ((TextView) findViewById(R.id.textView7)).setTypeface(FileUtils.typeface);
        ((TextView) findViewById(R.id.textViewFake)).setTypeface(FileUtils.typeface);
        ((TextView) findViewById(R.id.tvFake)).setTypeface(FileUtils.typeface);
        ((TextView) findViewById(R.id.tvAdvance)).setTypeface(FileUtils.typeface);
        ((TextView) findViewById(R.id.tvAdvanced)).setTypeface(FileUtils.typeface);
        TextView emailText = (TextView) findViewById(R.id.textView5);
        // Falls back to a notice when no recovery email has been saved under regEmail.
        emailText.setText(prefs.getString("regEmail", "you did not set any e-mailId to recover password"));
        emailText.setTypeface(FileUtils.typeface);

        TextView securityQuestion = (TextView) findViewById(R.id.textView5_);
        securityQuestion.setText(prefs.getString("question", "----"));
        securityQuestion.setTypeface(FileUtils.typeface);
        Log.e("securityQuestion", "GET Question= " + prefs.getString("question", "----"));
        warningText = (TextView) findViewById(R.id.tvNeccessary);
        warningText.setTypeface(FileUtils.typeface);

        // Hides the warning text once the admin component is active; any exception is ignored and
        // leaves the warning visible.
        try {
            DevicePolicyManager devicePolicyManager = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
            ComponentName demoDeviceAdmin = new ComponentName(this, MyAdmin.class);
            if (devicePolicyManager != null && devicePolicyManager.isAdminActive(demoDeviceAdmin)) {
                warningText.setVisibility(View.GONE);
            }
        } catch (Exception e) {
        }
        actionText = (TextView) findViewById(R.id.tvFDAction);
        actionText.setTypeface(FileUtils.typeface);

        // Restores the face-down action code, with 0 (go home) when nothing has been saved.
        selectedPosition = prefs.getInt("selectedPos", 0);

        // Code 0 shows the close-app text, 1 shows the other-app text followed by the saved label,
        // and any other value shows the website text followed by the saved URL.
        actionText.setText(selectedPosition == 0 ? getResources().getString(R.string.action_close_app) : selectedPosition == 1 ? getResources().getString(R.string.action_another_app) + prefs.getString("app_name", "") : getResources().getString(R.string.action_website) + prefs.getString("URL_Name", ""));

        try {
            sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            // The first accelerometer in the list is used; an empty list leaves hasAccelerometer
            // false, and the face switch then refuses to turn on.
            List<Sensor> list = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
            if (list.size() > 0) {
                hasAccelerometer = true;
                accelerometer = list.get(0);
            } else {
                hasAccelerometer = false;
            }
        } catch (Exception ex) {
        }
        // Starts listening at once if the feature was left on; onResume registers the same
        // listener again as the activity returns.
        if (faceDownEnabled)
            sensorManager.registerListener(faceDownListener, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow behaves exactly like the back button.
            case android.R.id.home:
                SettingActivity.this.onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears the one-shot flag, so the next face-down event after returning triggers the
        // action again.
        faceDownTriggered = false;
        if (faceDownEnabled) {
            // Use accelerometer to detect when the device is placed face down
            sensorManager.registerListener(faceDownListener, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    @Override
    protected void onStop() {
        // Unregister the event listeners
        if (faceDownEnabled) sensorManager.unregisterListener(faceDownListener);
        // After stopping, waits one second and then checks on the timer thread whether the app
        // should lock itself.
        if (telephonyManager != null) {
            final java.util.Timer timer = new java.util.Timer();
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    try {
                        // Locks with false when a call is active or another package is in the
                        // foreground, and with true when the screen is off; both checks run, so
                        // both calls can happen on the same pass.
                        if (AppUtils.isCallActive(telephonyManager) || !AppUtils.getForegroundPackage(getApplicationContext()).equals(getPackageName())) {
                            try {
                                // Finishes the screen held in InitialActivity.instance; any
                                // exception, such as when that field is null, is ignored so that
                                // locking still proceeds.
                                InitialActivity.instance.finish();
                            } catch (Exception e) {
                            }
                            AppUtils.lockApp(SettingActivity.this, false);
                        }
                        if (!AppUtils.isScreenOn(powerManager)) {
                            try {
                                InitialActivity.instance.finish();
                            } catch (Exception e) {
                            }
                            AppUtils.lockApp(SettingActivity.this, true);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Cancelling after the single run ends the timer's background thread.
                    timer.cancel();
                }
            };
            timer.schedule(task, 1000);
        }
        // Sets the exit animation before the superclass stop completes.
        overridePendingTransition(0, R.anim.activity_exit_anim);
        super.onStop();
    }
}
