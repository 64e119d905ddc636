/*
 * Shows the list of apps and the Wi-Fi and Bluetooth rows that can be locked, lets the user lock
 * or unlock them one at a time or by group, and starts or stops the lock service as the screen is
 * left. onCreate builds the adapter, loads the banner ad, writes a default lock background, asks
 * for usage access and arms the optional face-down gesture. Taps flow through onItemClick or the
 * selection listener into AppLockStore and, for the Wi-Fi and Bluetooth rows, into shared
 * preferences. onPause reads the preference flags and the locked set to start or stop the lock
 * service, and onStop schedules a one-second check that closes and relocks the app once the user
 * has moved elsewhere. The quick-unlock state is shared by the menu item, the overlay view and the
 * isQuickUnlocked preference, and toggleQuickLock keeps them in step.
 */
package bellatro.lockapps;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import app.adapter.AppListAdapter;
import com.listeners.AppListCallback;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import vault.goldclock.FileUtils;
import vault.goldclock.InitialActivity;
import vault.goldclock.R;

public class ListApplicationActivity extends com.swipebacklayout.SwipeBackActivity implements AppListAdapter.ItemClickListener, AppListAdapter.LoadListener, AppListCallback {

    /**
     * Static reference set in onCreate; onPause sends its broadcast through it, so it points at
     * the most recently created instance.
     */
    public static ListApplicationActivity instance;
    AppListAdapter adapter;
    FastScrollRecyclerView recyclerView;
    AppLockStore appLockStore;

    TextView infoText;

    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;

    View disabledLayout;

    TelephonyManager telephonyManager;
    PowerManager powerManager;
    private com.google.android.gms.ads.AdView adView;

    /**
     * Set while the usage-access settings screen is open so the delayed check in onStop does not
     * close and lock the app; onStart clears it when the user comes back.
     */
    boolean isAwaitingUsageAccess;
    SensorManager sensorManager;
    Sensor sensor;

    /**
     * Taken from the selectedPos preference: 0 goes to the home screen, 1 launches the saved
     * package and 2 opens the saved URL; other values do nothing.
     */
    public int faceDownAction;
    /**
     * Limits the face-down action to one firing per visible period; onResume clears it.
     */
    boolean actionTriggered;

    String url;

    MenuItem unlockMenuItem;

    /**
     * Mirrors the isQuickUnlocked preference; callers flip it before calling toggleQuickLock,
     * which applies and saves the new value.
     */
    boolean quickUnlocked;

    @Override
    public void onListLoaded(ArrayList<?> ads) {
        List<AppItem> items = adapter.items;
        boolean oneInserted = false;

        int inc = 8;
        int position = 8;

        // The unchecked cast requires every element of ads to be an AppItem.
        for (AppItem item : (ArrayList<AppItem>) ads) {
            if(items.size() > position) {
                items.add(position, item);
                oneInserted = true;
                position += inc;
            }
        }
        if(oneInserted) {
            adapter.refresh();
        }
    }

    @Override
    public void onFailure() {
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
    }

    @Override
    public void onItemClick(View view, int position) {
        final ImageView applistIcon = (ImageView) view.findViewById(R.id.applist_item_image);
        final AppItem item = adapter.getItem(position);
        if(item.isSelectable()) {
            item.locked = !item.locked;

            Animation anim  = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.appicon_lock_anim1);
            // The icon background switches to the new lock state only when the animation ends, so
            // during the animation it still shows the old state.
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    applistIcon.setBackgroundResource(item.locked ? R.drawable.lock_locked : R.drawable.lock_unlocked);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationStart(Animation animation) {

                }
            });
            applistIcon.startAnimation(anim);

            // rows 1 and 2 are the Wi-Fi and Bluetooth settings locks
            if(position == 1 || position == 2) {
                if (position == 1)
                    prefsEditor.putBoolean("wifiLock", item.locked);
                else if (position == 2)
                    prefsEditor.putBoolean("btLock", item.locked);

                // commit writes synchronously, so the preference is stored before the store update
                // that follows.
                prefsEditor.commit();
            }
            appLockStore.setLockState(item.packageName, item.locked ? 1 : 0);
        }
    }

    @Override
    public void loadAds() {
        infoText.setVisibility(View.GONE);
        new AdAppsTask(this,this,"calc_gold_applist_ads").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void requestUsageAccess() {
        this.isAwaitingUsageAccess = true;
        Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivityForResult(intent,12345);
        Intent intent1 = new Intent(getApplicationContext(), Temporary_view_Service.class);
        intent1.putExtra("showIcon", true);
        startService(intent1);
    }

    /**
     * Tells the user the app lock passcode, read from the passcode preference with 1010 as the
     * fallback. Only the rlExit button records isShownPassword, so closing through rlCancel makes
     * onCreate show the dialog again next time.
     */
    private void showPasswordDialog() {
        final Dialog dialog = new Dialog(this,R.style.CustomDialogTheme);
        View dialogView = getLayoutInflater().inflate(R.layout.exit_dialog,null);
        dialog.setContentView(dialogView);

        TextView infoText = ((TextView)dialogView.findViewById(R.id.tv_dialogText));

        infoText.setTypeface(FileUtils.typeface);
        TextView sureText = (TextView)dialogView.findViewById(R.id.tvExit);
        TextView noText = (TextView)dialogView.findViewById(R.id.tvCancel);
        TextView yesText = (TextView)dialogView.findViewById(R.id.tvOk);

        sureText.setText("Your App Lock Password");
        yesText.setText("Ok");
        noText.setText("Remind me later");

        // The form that takes a context is the one available before API 23; from 23 on the
        // single-argument form is used.
        if(Build.VERSION.SDK_INT < 23)
            infoText.setTextAppearance(getApplicationContext(), android.R.style.TextAppearance_Medium);
        else
            infoText.setTextAppearance(android.R.style.TextAppearance_Small);

        infoText.setTextColor(getResources().getColor(R.color.text_black));
        infoText.setText("Your App lock password is the Same as your Clock Password.\n\nYour App lock Password is: "+prefs.getString("passcode","1010")+".");
        dialogView.findViewById(R.id.rlExit).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
                prefsEditor.putBoolean("isShownPassword", true);
                prefsEditor.commit();

            }
        });
        dialogView.findViewById(R.id.rlCancel).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Returns true when at least one activity matches the intent under MATCH_DEFAULT_ONLY, so
     * callers can avoid starting an intent that nothing handles.
     */
    public boolean canResolve(Intent intent) {
        List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return (resInfo.size() > 0);
    }

    @Override
    protected void onStart() {
        this.isAwaitingUsageAccess = false;
        super.onStart();
    }

    /**
     * Accelerometer listener for the face-down gesture; it is registered only when the faceDown
     * preference is on and is removed in onStop.
     */
    private SensorEventListener sensorListener = new SensorEventListener() {

        @Override
        public void onAccuracyChanged(Sensor arg0, int arg1) {

        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            // Any exception thrown by the actions below is swallowed by the empty catch, and
            // actionTriggered stays set.
            try {
                // values[2] is the acceleration along the axis out of the screen, so a device
                // lying face down reads close to -9.8.
                float z = event.values[2];

                // act once when the device lies face down
                if (!(z > 9 && z<10) && z > -10 && z<-9 && !actionTriggered) {
                    actionTriggered = true;

                    if(faceDownAction == 1) {
                        String mPackage = prefs.getString("Package_Name", null);

                        FileUtils.launchApp(getApplicationContext(),getPackageManager(), mPackage);
                    }

                    if(faceDownAction == 2) {
                        url= prefs.getString("URL_Name", null);
                        final Intent i = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(i);
                    }

                    if(faceDownAction == 0) {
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
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Preferences are read first because much of the setup below, including the quick-unlock
        // state and the face-down settings, depends on them.
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // Keeps the screen on while this list is showing; onDestroy clears the flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_list_application);

        android.support.v7.widget.Toolbar toolbar = (android.support.v7.widget.Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSwipeBackLayout().setEdgeTrackingEnabled(com.swipebacklayout.SwipeBackLayout.EDGE_LEFT);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        instance = this;

        adView = (com.google.android.gms.ads.AdView)findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        // The ad container rl_ad is made visible only from onAdLoaded.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded(){
                findViewById(R.id.rl_ad).setVisibility(View.VISIBLE);
                super.onAdLoaded();
            }

        });

        disabledLayout = findViewById(R.id.llDisabled);

        powerManager = (PowerManager)getSystemService(POWER_SERVICE);
        telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        quickUnlocked = prefs.getBoolean("isQuickUnlocked", false);
        // The overlay that covers the list is visible when quick unlock was left on.
        disabledLayout.setVisibility(quickUnlocked? View.VISIBLE : View.GONE);

        Button enableButton = (Button)findViewById(R.id.btnEnable);
        enableButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is flipped before toggleQuickLock so that it animates towards the new
                // state.
                quickUnlocked = !quickUnlocked;
                toggleQuickLock();
            }
        });
        if(Build.VERSION.SDK_INT < 21)
            enableButton.setBackgroundResource(R.drawable.customselectablebackground3);

        infoText = (TextView) findViewById(R.id.textView2);
        prefsEditor = prefs.edit();

        // setup adapter
        recyclerView = (FastScrollRecyclerView)findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));

        adapter = new AppListAdapter(this);
        adapter.setItemClickListener(this);
        // toggles the whole selection: unlocks all if every item is locked, otherwise locks all
        adapter.setSelectionListener(new AppListAdapter.SelectionListener() {
            @Override
            public void onSelectionChanged(View v, int position, ArrayList<AppItem> selectedItems) {
                int lockedCount = 0;
                for (AppItem item : selectedItems) {
                    lockedCount = item.locked ? lockedCount + 1 : lockedCount;
                }

                // Example: three selected rows with two locked give lockedCount 2, not 3, so all
                // three get locked; with all three locked they all get unlocked. An empty
                // selection counts as all locked and takes the unlock branch.
                if (lockedCount == selectedItems.size()) {
                    for (final AppItem item : selectedItems) {
                        item.locked = false;
                        // Each store write runs on the AsyncTask serial executor, while the
                        // in-memory flag changes at once, so the refresh below can show the new
                        // state before the writes finish.
                        AsyncTask.execute(new Runnable() {
                            @Override
                            public void run() {
                                appLockStore.setLockState(item.packageName, 0);
                            }
                        });
                    }
                    // The header of the Wi-Fi and Bluetooth section (position 0) also sets both the Wi-Fi and Bluetooth prefs to match.
                    if (position == 0) {
                        prefsEditor.putBoolean("wifiLock", false);
                        prefsEditor.putBoolean("btLock", false);
                        prefsEditor.commit();
                    }
                } else {
                    for (final AppItem item : selectedItems) {
                        item.locked = true;
                        AsyncTask.execute(new Runnable() {
                            @Override
                            public void run() {
                                appLockStore.setLockState(item.packageName, 1);
                            }
                        });
                    }
                    if (position == 0) {
                        prefsEditor.putBoolean("wifiLock", true);
                        prefsEditor.putBoolean("btLock", true);
                        prefsEditor.commit();
                    }
                }
                adapter.refresh();
            }
        });

        recyclerView.setAdapter(adapter);
        adapter.setLoadListener(this);

        // The store is fetched after the listeners are attached; the listeners only use it on
        // taps, which come after onCreate has finished.
        appLockStore = AppLockStore.getInstance(this);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // A default background is written once, from the glass0 asset sampled to the screen size,
        // and only when lock_bg.jpg does not yet exist in the app's files directory.
        final String bgImagePath = getFilesDir() +"/lock_bg.jpg";
        File bgImageFile = new File(bgImagePath);

        if(!bgImageFile.exists()) {
            Bitmap bitmap = FileUtils.decodeAssetSampled(this, "Bgs/glass0.jpg",
                    metrics.widthPixels, metrics.heightPixels);

            saveBackground(bitmap);
        }

        // Usage access exists from API 21 on, so the check is skipped on older versions; the
        // dialog is posted one second later and shown only if some activity handles the
        // usage-access settings intent.
        if(android.os.Build.VERSION.SDK_INT > 20) {
            if (!AppDialogs.hasUsageStatsPermission(this)) {
                // To guide the user to the right screen, let's try to resolve the settings that
                //  can manage the Usage Access permissions.
                new android.os.Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intentUsage = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                        if (canResolve(intentUsage))
                            AppDialogs.showUsagePermissionDialog(ListApplicationActivity.this );
                    }
                }, 1000);

            }
        }

        // sensorManager stays null unless the gesture is enabled, and onResume and onStop skip the
        // listener calls in that case. get(0) throws when the device has no accelerometer, and the
        // empty catch then skips registration here.
        try{
            if(prefs.getBoolean("faceDown", false)){

                faceDownAction = prefs.getInt("selectedPos", 0);

                sensorManager =(SensorManager) getSystemService(SENSOR_SERVICE);
                sensor = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
                sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);

            }
        }catch (Exception e){

        }

        if(!prefs.getBoolean("isShownPassword", false)) {
            showPasswordDialog();
        }
    }

    void saveBackground(final Bitmap image) {

        new AsyncTask<Void,Void,Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    final String bgImagePath = getFilesDir() +"/lock_bg.jpg";
                    File file = new File(bgImagePath);
                    FileOutputStream out = new FileOutputStream(file);
                    image.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Applies the quickUnlocked value that the caller has already flipped. Turning quick unlock on
     * saves the preference and fades the overlay in at once. Turning it off saves false and hides
     * the overlay only when the fade-out ends, so the preference and the menu lag by the length of
     * the animation. Requires unlockMenuItem, which onCreateOptionsMenu sets.
     */
    private void toggleQuickLock() {
        if(quickUnlocked) {
            // The menu offers the opposite action, so while apps are unlocked it reads Quick Lock
            // All.
            unlockMenuItem.setTitle("Quick Lock All");
            unlockMenuItem.setIcon(R.drawable.lock_locked);
            prefsEditor.putBoolean("isQuickUnlocked", true);
            prefsEditor.commit();

            disabledLayout.setVisibility(View.VISIBLE);
            Animation anim  = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in_dialog);
            disabledLayout.startAnimation(anim);
        } else {
            Animation anim  = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out_dialog);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    unlockMenuItem.setTitle("Quick Unlock All");
                    unlockMenuItem.setIcon(R.drawable.unlock_toolbar);
                    prefsEditor.putBoolean("isQuickUnlocked", false);
                    prefsEditor.commit();
                    disabledLayout.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            disabledLayout.startAnimation(anim);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_list_apps, menu);

        unlockMenuItem   = menu.findItem(R.id.action_unlock);
        unlockMenuItem.setTitle(quickUnlocked? "Quick Lock All" : "Quick Unlock All");
        unlockMenuItem.setIcon(quickUnlocked? R.drawable.lock_locked : R.drawable.unlock_toolbar);

        // The settings item uses a custom action view, whose clicks do not reach
        // onOptionsItemSelected, so it gets its own listener.
        final ImageButton settingsButton = (ImageButton)menu.findItem(R.id.action_settings).getActionView();
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), ApplockSettingActivity.class));
            }
        });

        // Covers the menu being created before onCreate has set up prefs.
        if(prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            prefsEditor = prefs.edit();
        }

        // The flag is saved before the delay, so the settings icon rotation plays only on the
        // first menu creation ever, half a second after it.
        if(!prefs.getBoolean("isSettingClicked",false)) {
            prefsEditor.putBoolean("isSettingClicked",true);
            prefsEditor.commit();

            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.applock_setting_icon_rotate);
                    settingsButton.startAnimation(anim);
                }
            }, 500);
        }

        return true;
    }

    @Override
    protected void onDestroy() {
        if(adView!= null)
            adView.destroy();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_settings:
                startActivity(new Intent(getApplicationContext(), ApplockSettingActivity.class));
                return true;
            // Home and the unlock item break instead of returning, so they also reach the
            // superclass handler below.
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_unlock:
                quickUnlocked = !quickUnlocked;
                toggleQuickLock();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // A null store counts as having no locked apps.
        boolean hasLocks =(appLockStore != null && appLockStore.getLockedApps().size() > 0);

        if(adView!= null)
            adView.pause();

        if(!prefs.getBoolean("isFrozen", false)) {
            if(!prefs.getBoolean("isQuickUnlocked", false)) {
                if (hasLocks) {
                    prefsEditor.putBoolean("startApplock", true);
                    prefsEditor.commit();
                    if (!prefs.getBoolean("isAccess", false)) {
                        startService(new Intent(getApplicationContext(), BellaTroService.class));
                        sendBroadcast(new Intent(AppUtils.ACTION_START_LOCK));
                    } else {
                        sendBroadcast(new Intent(AppUtils.ACTION_STOP_SERVICE));
                    }
                } else {
                    prefsEditor.putBoolean("startApplock", false);
                    prefsEditor.commit();
                    sendBroadcast(new Intent(AppUtils.ACTION_STOP_SERVICE));
                }
            } else {
                prefsEditor.putBoolean("startApplock", false);
                prefsEditor.commit();
                Intent intent = new Intent(AppUtils.ACTION_STOP_SERVICE);
                instance.sendBroadcast(intent);
            }
        }

        super.onPause();
    }

    @Override
    protected void onResume() {
        if(adView!= null)
            adView.resume();

        // onStop unregisters the listener, so it is re-registered here and face down acts again.
        // sensorManager is null when the face-down gesture is off.
        actionTriggered = false;
        try{
            if(sensorManager != null)
            sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        }catch (Exception w){}

        super.onResume();
    }

    @Override
    protected void onStop() {
        try{
            if(sensorManager != null)
            sensorManager.unregisterListener(sensorListener);
        }catch(Exception dfe){}

        if(telephonyManager != null) {
            final Timer timer = new Timer();
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    try {
                        if (AppUtils.isCallActive(telephonyManager) || !AppUtils.getForegroundPackage(getApplicationContext()).equals(getPackageName())) {
                            if (!isAwaitingUsageAccess) {
                                finish();
                                try{
                                    InitialActivity.instance.finish();
                                } catch (Exception ignored) {

                                }
                                AppUtils.lockApp(ListApplicationActivity.this, false);
                            }
                        }

                        if (!AppUtils.isScreenOn(powerManager)) {
                            try {
                                InitialActivity.instance.finish();
                            } catch (Exception ignored) {

                            }
                            AppUtils.lockApp(ListApplicationActivity.this, true);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    // Cancelling after the single run ends the Timer's thread; the catch above
                    // lets this line run even when a check throws.
                    timer.cancel();
                }
            };

            timer.schedule(task, 1000);
        }

        super.onStop();
    }
}
