/*
 * Keeps a sticky foreground service that polls the foreground app every 200 ms while the screen is
 * on. When a package in lockedPackages comes to the front, it opens the lock screen through
 * AppLockLauncher. reloadLockedApps reads the locked list from AppLockStore, and it stops the
 * service when the list is empty or the "isAccess" preference is set. A broadcast receiver lets
 * other parts of the app ask for a reload, a stop, or the removal of one package from the
 * in-memory list. The timer thread and those callbacks share the lockDialogShown and reloadPending
 * flags.
 */
package bellatro.lockapps;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import bellatro.lockapps.update.AppLockLauncher;
import vault.goldclock.ClockActivity;
import vault.goldclock.R;

public class BellaTroService extends Service {
    public boolean running = true;
    /**
     * Set when the lock screen has been launched, and cleared once the home screen is seen, which
     * is the point where the list may be reread.
     */
    private static boolean lockDialogShown;
    TimerTask checkTask;
    Timer timer;
    BroadcastReceiver commandReceiver;
    ActivityManager activityManager;
    PowerManager powerManager;
    boolean serviceStopping;
    
    
    String homePackage;
    /**
     * In-memory copy of the locked packages. reloadLockedApps replaces it wholesale, and
     * unlockPackage shortens it without touching the store.
     */
    public static ArrayList<String> lockedPackages;
    /**
     * True after a reload. The screen-off branch of the timer reloads only while this is false, so
     * each screen-off period triggers one reload, and the next screen-on tick clears the flag
     * again.
     */
    private boolean reloadPending;
    public static int sdkVersion;
    SharedPreferences prefs;
    /**
     * Package that was in front when the lock screen was last launched.
     */
    public static String pendingPackage;
    UsageStatsManager usageStatsManager;
    
    static{
        
        sdkVersion = android.os.Build.VERSION.SDK_INT;
        
    }

    /**
     * A package removed here runs unlocked only until the next reload, because reloadLockedApps
     * and the home-screen check both reread the full list from AppLockStore.
     */
    private void unlockPackage(String packName) {
        lockedPackages.remove(packName);
    }

    /**
     * Tries a bare minimum-priority notification with a transparent icon first. If startForeground
     * throws, it retries with a title, text and a content intent to ClockActivity. Both attempts
     * use id 15639874, the same id StableNotifService posts under.
     */
    private void startForegroundNotification(){
        NotificationCompat.Builder b =new NotificationCompat.Builder(this);
        b.setPriority(NotificationCompat.PRIORITY_MIN);
        b.setSmallIcon(R.drawable.ic_transparent);
        if(sdkVersion >= Build.VERSION_CODES.JELLY_BEAN_MR1 )
            b.setShowWhen(false);
        try{
            
            b.setOngoing(true);
            startForeground(15639874, b.build());
        }catch(Exception e){
            // fall back to a notification with title, text and content intent
            Intent locker=new Intent(this, ClockActivity.class);
            PendingIntent pIntent = PendingIntent.getActivity(this, 0,
                    locker, 0);
            b.setContentTitle("App Lock");
            b.setContentText("Your apps are protected");
            b.setWhen(System.currentTimeMillis());
            b.setContentIntent(pIntent); 
            b.setOngoing(true);
            startForeground(15639874, b.build());
            
        }
       
    }
    
    /**
     * Below API 25 it also starts StableNotifService, which posts under the same notification id
     * and then at once stops its own foreground state and itself.
     */
    private void startForegroundSafely() {

        startForegroundNotification();
        if (android.os.Build.VERSION.SDK_INT < 25)
            StableNotifService.launch(this);
    }

    private void stopLockService() {
        // Set before stopSelf so that onDestroy knows the receiver is already unregistered and
        // skips its broadcast.
        serviceStopping = true;


        try {
            unregisterReceiver(commandReceiver);// it`s throw exception if receiver not registered
        } catch (IllegalArgumentException e) {
        }
        stopForeground(true);
        stopSelf();
    }

    public void reloadLockedApps() {
        lockedPackages = AppLockStore.getInstance(getApplicationContext()).getLockedApps();
        
        
        // Stops the service when nothing is locked or when the "isAccess" preference is set.
        // reloadPending is still set afterwards either way.
        if(lockedPackages.size() == 0 || prefs.getBoolean("isAccess", false)){
            stopLockService();
        }
        
        reloadPending = true;
    }

    @Override
    public IBinder onBind(Intent intent) {
		
        return null;
    }

    @Override
    public void onCreate() {
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        
			
		activityManager = (ActivityManager) this.getApplicationContext()
			 .getSystemService(Context.ACTIVITY_SERVICE);
		
		powerManager = (PowerManager) this.getApplicationContext()
			.getSystemService(Context.POWER_SERVICE);
		
		if(sdkVersion >= 21){
            usageStatsManager = (UsageStatsManager) this.getApplicationContext()
           		 .getSystemService(Context.USAGE_STATS_SERVICE);
		
		
		}
		
		startForegroundSafely();
		
		
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        // Package of the default home activity. Reaching it ends a lock cycle, and it never
        // triggers a lock itself.
        homePackage = getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.packageName;
        commandReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(AppUtils.ACTION_RELOAD_APPS))// reload the locked list
                    reloadLockedApps();
                else if (intent.getAction().equals(AppUtils.ACTION_STOP_SERVICE))// stop this service
                    stopLockService();
                else if (intent.getAction().equals(AppUtils.ACTION_UNLOCK_APP))// drop the package from the locked list
                    unlockPackage(intent.getStringExtra("packName"));
            }
        };
        IntentFilter filter = new IntentFilter(AppUtils.ACTION_RELOAD_APPS);
        filter.addAction(AppUtils.ACTION_STOP_SERVICE);
        filter.addAction(AppUtils.ACTION_UNLOCK_APP);
        registerReceiver(commandReceiver, filter, "vault.goldclock.applock.permission.COMMAND", null);// only senders holding this signature permission, i.e. this app
        reloadLockedApps();
        
        
        
        if(prefs.getBoolean("isAccess", false)){
        	
            stopLockService();
        }
        
        
        checkTask = new TimerTask() {
            @Override
            @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
            public void run() {
                
                if (AppUtils.isScreenOn(powerManager)) {
                    reloadPending = false;
                    String runningPackage = "";
                    try {
                        // If the lookup throws, runningPackage stays "", which is not this
                        // package, not home and not in the list, so the tick does nothing.
                        runningPackage = AppUtils.getForegroundPackage(usageStatsManager, getApplicationContext());
                    } catch (Exception e) {
                    }
                    // Ticks where this app's own package is in front, such as while the lock
                    // screen is showing, are skipped, so the lock is not launched again over
                    // itself.
                    if (runningPackage != null && !runningPackage.equals(getPackageName())) {
                        if (lockDialogShown) {
                            // Returning home after a lock resets the cycle. With "immediately" on
                            // (the default), the list is reread, so a package dropped by
                            // unlockPackage is locked again the next time it opens.
                            if (runningPackage.equals(homePackage)) {
                                if(prefs.getBoolean("immediately", true))
                                    lockedPackages = AppLockStore.getInstance(getApplicationContext()).getLockedApps();
                                lockDialogShown = false;
                            }
                        }
                        // A locked package in front records itself in pendingPackage and starts
                        // the lock screen. The next ticks then see this app in front until the
                        // user leaves it.
                        if (!runningPackage.equals(homePackage)) if (lockedPackages.contains(runningPackage)) {   
                                pendingPackage = runningPackage;
                                
                                AppLockLauncher.launchLock(getApplicationContext(), runningPackage, false);// the lock screen will be show 
                                lockDialogShown = true;
                          

                            
                        }
                    }

                } else {
                    // Screen off: at most one reload per off period, because reloadLockedApps sets
                    // reloadPending.
                    if (!reloadPending) reloadLockedApps();
                }
            }
        };
        timer = new Timer();
        // The first run comes after 200 ms, then every 200 ms on the Timer's own thread, not the
        // main thread.
        timer.scheduleAtFixedRate(checkTask, 200, 200);
        super.onCreate();
    }

    @Override
    public void onDestroy() {
    	
        try {
            timer.cancel();
            checkTask.cancel();
            if (!serviceStopping)// stopLockService has not unregistered it
                unregisterReceiver(commandReceiver);
        } catch (Exception dd) {
            dd.printStackTrace();
        }

        // The broadcast with this action goes out only when the service is destroyed without going
        // through stopLockService.
        if (!serviceStopping)
            sendBroadcast(new Intent("secret.unstoppable.service"));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate again.
        return START_STICKY;
    }
}
