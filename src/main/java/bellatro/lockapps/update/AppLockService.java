/*
 * Runs a full-screen lock over a protected app, the Wi-Fi toggle or the Bluetooth toggle as a
 * started Android service. onCreate inflates the stored theme layout and shows it in a
 * non-cancelable phone-type dialog. onStartCommand reads the start intent once, then wires the PIN
 * keypad, the fingerprint listener, the optional fake cover and the pattern button. Each digit
 * goes through addDot, which either grows the dot row and compares the PIN or shakes the dots and
 * calls onWrongAttempt; at the configured count that method opens the camera and saves, and may
 * mail, an intruder photo. A successful unlock removes the target from the locked set of whichever
 * watcher started the lock and stops the service, and home, back, recents and screen-off all end
 * in stopLock as well.
 */
package bellatro.lockapps.update;

import android.Manifest;
import android.animation.Animator;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.hardware.fingerprint.FingerprintManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import patternlock.security.PasscodeCheckTask;
import patternlock.security.PasscodeEncrypter;
import patternlock.security.PasscodeException;
import patternlock.security.PasscodeHelper;
import intruder.selfie.IntruderPhotoManager;

import bellatro.lockapps.AppDialogs;
import bellatro.lockapps.AppUtils;
import bellatro.lockapps.CameraPreview;
import bellatro.lockapps.DropTouchListener;
import bellatro.lockapps.MyAccessibilityService;
import bellatro.lockapps.BellaTroService;
import bellatro.lockapps.lockpattern.LockPatternView;
import bellatro.lockapps.lockpattern.PatternUtils;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import vault.goldclock.FileUtils;
import vault.goldclock.KeypadTouchListener;
import vault.goldclock.R;

/**
 * Implements both the fingerprint callbacks and the intruder-photo callback, so fingerprint
 * results and saved-photo notices come back into this one service instance and share its lock
 * state.
 */
public class AppLockService extends Service implements FingerprintListeners.FingerprintListener, IntruderPhotoCallback {

  /**
   * Start-intent key for a pattern given as a char array; verifyPattern checks against this extra
   * first and uses the stored passcode only when the extra is absent.
   */
  public static final String PATTERN_EXTRA = AppLockService.class.getName() + ".PATTERN";

  /**
   * Guards onStartCommand so that setup and receiver registration run only for the first start
   * command; later start commands reuse the lock screen already built.
   */
  boolean serviceStarted = false;

  /**
   * Dot size and margin in pixels, set in setupLockScreen from the screen width and overridden for
   * the Christmas and casino themes.
   */
  int dotSize;
  int dotMargin;
  /**
   * Background of each PIN dot; the Christmas and casino themes replace it in setupLockScreen.
   */
  int dotDrawable = vault.goldclock.R.drawable.shape_circle;
  /**
   * Digits typed so far; cleared by a wrong entry or a long press on delete, and compared with
   * passcode after every digit.
   */
  String enteredPin = "";
  /**
   * Raw sound resource for key taps; 0 means no sound is loaded and taps stay silent.
   */
  int keypadSound;
  int soundId;
  /**
   * Created in setupLockScreen for the running API level and released in onDestroy.
   */
  SoundPool soundPool;
  View.OnClickListener keypadClickListener;
  View.OnClickListener deleteListener;
  View.OnClickListener forgotListener;
  SharedPreferences prefs;
  SharedPreferences.Editor prefsEditor;
  String passcode;
  int soundStreamId;
  LinearLayout dotsContainer;
  TextView label7, label8, label9;
  /**
   * Theme layout resource read from prefs in onCreate; it picks the touch listeners, tap sound and
   * dot style.
   */
  int layoutId;
  /**
   * Tap volume as a 0 to 1 fraction of the music stream, used for both channels.
   */
  float volume;
  /**
   * Set by the SoundPool load-complete listener; together with soundLoaded and soundFlag it gates
   * playback.
   */
  boolean soundReady;
  /**
   * Taken from the start intent; when either is set the lock guards that radio instead of an app,
   * and a correct unlock turns the radio back on.
   */
  boolean btLock, wifiLock;
  /**
   * Starts true and is cleared only by onNoFingerprintEnrolled, so it reflects only what the
   * authenticator has reported so far.
   */
  boolean fingerprintEnrolled = true;
  /**
   * Intent of the first start command, or an empty Intent when the system restarted the service;
   * read by setupLockScreen and verifyPattern.
   */
  private Intent startIntent;
  Handler handler = new Handler();
  /**
   * True while the wrong-PIN shake plays; keypad taps are ignored until the shake animation ends.
   */
  private boolean inputBlocked;
  private WindowManager windowManager;
  /**
   * Zero-size overlay window used only to hold portrait orientation; removed in onDestroy.
   */
  private ImageView overlayView;
  private View rootView;
  /**
   * Counts wrong PIN, pattern and selfie-broadcast attempts (not fingerprint errors); reaching 5
   * resets it and exits to the home screen.
   */
  private int failCount = 0;
  /**
   * True when the accessibility watcher launched the lock, so the target package and locked set
   * come from MyAccessibilityService; otherwise from BellaTroService.
   */
  private boolean fromAccess;
  /**
   * Full-screen dialog holding rootView; stopLock uses its presence to decide whether to stop the
   * service.
   */
  private Dialog lockDialog;
  RelativeLayout mainLayout;
  int screenWidth, screenHeight;
  Vibrator vibrator;
  /**
   * When set, the system stream is muted around the intruder photo and restored after the photo is
   * saved.
   */
  boolean muteSounds;
  private boolean soundLoaded;
  TextView label0, label1, label2, label3, label4, label5, label6;
  ImageView bgView;
  /**
   * Set when the fake fingerprint simulator is held for at least 1000 ms during an armed press.
   */
  boolean fingerLongPress;
    /*
     * Finger print handling
     */

  private FingerprintAuthenticator fingerprintAuth;
  private AdView adView;
    /*
     * For Selfie Intruder
     */

  Animation wrongPassShake;
  /**
   * Counts every wrong attempt, fingerprint errors included; a photo is taken only when it equals
   * maxTryCount exactly, so one photo per lock screen.
   */
  private int selfieFailCount;
  /**
   * Degrees applied to the captured photo, computed when the camera is opened.
   */
  int cameraRotation;
  String selfieDir;
  boolean soundFlag;
  boolean vibFlag;
  /**
   * Wrong attempts before the intruder photo; defaults to 3.
   */
  int maxTryCount;
  /**
   * X positions of the swipe on the fake crash-cover button, compared with swipeThreshold.
   */
  protected int touchDownX, touchUpX;
  /**
   * Set by every successful unlock path; onDestroy then starts ShowSelfieService if a photo was
   * recorded.
   */
  boolean showSelfieOnClose;
  /**
   * Minimum right-to-left travel in pixels that dismisses the fake crash cover; 45% of the button
   * width once it is measured.
   */
  private int swipeThreshold;
  /**
   * Timing state of the fake fingerprint cover: a quick tap arms fingerHolding, and the times
   * decide whether the next press still counts as part of the gesture.
   */
  boolean fingerHolding = false;
  long fingerLastDown;
  long fingerDownTime = 0;
  long fingerUpTime;
  /**
   * Scratch field reused to check that stored theme and sound ids still resolve to resources of
   * the expected kind.
   */
  String resourceName = null;
  CameraPreview cameraPreview;

  /**
   * Set by loadEncrypter from a class named in meta-data or storage; when null, patterns are
   * compared by hash instead of by decryption.
   */
  private PasscodeEncrypter passcodeEncrypter;
  private LockPatternView patternLockView;
  private View patternDialogView;
  private Dialog patternDialog;
  private View patternProgressGroup;
  /**
   * Posted 200 ms after a fingerprint restart so that restart errors arriving in between are
   * ignored.
   */
  private Runnable resetAcceptTask = new Runnable() {
    @Override
    public void run() {
      acceptingAuth = true;
    }
  };

  @Override
  public IBinder onBind(Intent intent) {
    // Only started, never bound.
    return null;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    prefsEditor = prefs.edit();
    // A stored id counts only if it still resolves and its entry name contains lock_theme;
    // otherwise resourceName ends up null and the polygon theme is written back to prefs.
    layoutId = prefs.getInt("layoutId", vault.goldclock.R.layout.lock_themepolygon);
    try {
      resourceName = getResources().getResourceName(layoutId);
      if (!new File(resourceName).getName().contains("lock_theme")) {
        resourceName = null;
      }
    } catch (Resources.NotFoundException nfe) {
      nfe.printStackTrace();
    }
    if (resourceName == null) {
      layoutId = vault.goldclock.R.layout.lock_themepolygon;
      prefsEditor.putInt("layoutId", layoutId);
      prefsEditor.commit();
    }
    // Inflated without a parent because the view becomes the dialog content in showLockOverlay.
    rootView = LayoutInflater.from(this).inflate(layoutId, null);
    windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
    // Adds a zero-size overlay and then requests portrait on its params, so the screen stays
    // portrait while the overlay is attached; failures here are only logged.
    try {
      overlayView = new ImageView(this);
      overlayView.setVisibility(View.GONE);
      WindowManager.LayoutParams winParams = createOverlayParams();
      windowManager.addView(overlayView, winParams);
      winParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
      windowManager.updateViewLayout(overlayView, winParams);
      overlayView.setVisibility(View.VISIBLE);
    } catch (Exception e) {
      e.printStackTrace();
    }
    // The dialog is shown before onStartCommand wires the keypad, so its content is already on
    // screen when setupLockScreen runs.
    showLockOverlay();
  }

  @Override
  public void onDestroy() {
    if (adView != null) {
      adView.destroy();
    }
    // Setting screenOff keeps onError from restarting fingerprint listening after the service is
    // torn down.
    screenOff = true;
    if (soundPool != null) {
      soundPool.autoPause();
      soundPool.stop(soundStreamId);
      soundPool.release();
    }
    if (bgView != null) {
      bgView.setImageBitmap(null);
      bgView = null;
    }
    // Releases the intruder camera if onWrongAttempt opened it and unregisters both receivers; any
    // exception is logged.
    try {
      if (camera != null) {
        camera.stopPreview();
        camera.release();
        camera = null;
      }
      System.gc();
      unregisterReceiver(selfieReceiver);
      unregisterReceiver(screenOffReceiver);
    } catch (Exception e) {
      e.printStackTrace();
    }
    try {
      if (lockDialog != null && lockDialog.isShowing())
        lockDialog.dismiss();
      // Listening was started only when the isFinger pref was on, and the authenticator is used
      // only on API 23 or later.
      if (prefs.getBoolean("isFinger", false) && Build.VERSION.SDK_INT >= 23) {
        if (fingerprintAuth != null) {
          fingerprintAuth.stopListening();
        }
      }
      // homeWatcher and the overlay were set up in showLockOverlay and onCreate; both are torn
      // down here.
      homeWatcher.unregister();
      windowManager.removeView(overlayView);
    } catch (Exception e) {
      e.printStackTrace();
    }
    // showSelfie is written by onPhotoSaved, so the viewer starts only after an unlock during
    // which a photo was saved.
    if (showSelfieOnClose && prefs.getBoolean("showSelfie", false)) {
      startService(new Intent(this, ShowSelfieService.class));
    }
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (!serviceStarted) {
      serviceStarted = true;
      // A null intent means every extra reads as false, so the lock treats the target as an app
      // and takes the package from the watcher statics.
      startIntent = intent != null ? intent : new Intent();// restarted by the system: no extras
      setupLockScreen();
      // A screen-off broadcast ends the lock at once through screenOffReceiver.
      IntentFilter screenOffFilter = new IntentFilter();
      screenOffFilter.addAction(Intent.ACTION_SCREEN_OFF);
      registerReceiver(screenOffReceiver, screenOffFilter);
    }
    // The super return value decides whether the system restarts the service; a restart arrives
    // with the null intent handled above.
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Builds all behaviour of the lock screen from prefs and the start intent; it must run after
   * onCreate has inflated rootView and before any tap, because the listeners, sounds and passcode
   * are set here.
   */
  public void setupLockScreen() {
    wifiLock = startIntent.getBooleanExtra("wifiLock", false);
    btLock = startIntent.getBooleanExtra("btLock", false);
    fromAccess = startIntent.getBooleanExtra("fromAccess", false);
    // Loads the target's icon and label in the background; the label is also used later by the
    // photo save and the mail.
    new IconLoadTask().execute();
    // The pattern button is shown only when a pattern has been set.
    rootView.findViewById(vault.goldclock.R.id.btnPattern).setVisibility(prefs.getBoolean("isPatternSet", false) ? View.VISIBLE : View.GONE);
    selfieDir = getFilesDir() + "/selfieVault/";
    muteSounds = prefs.getBoolean("isMute", true);
    maxTryCount = prefs.getInt("tryCount", 3);
    mainLayout = (RelativeLayout) rootView.findViewById(vault.goldclock.R.id.rll_main);
    DisplayMetrics metrics = new DisplayMetrics();
    windowManager.getDefaultDisplay().getMetrics(metrics);
    screenWidth = metrics.widthPixels;
    screenHeight = metrics.heightPixels;
    // Custom font from assets, applied below only to the forgot-passcode link.
    final Typeface typeface = Typeface.createFromAsset(getAssets(), "tf.ttf");
    label1 = (TextView) rootView.findViewById(vault.goldclock.R.id.textView1);
    label2 = (TextView) rootView.findViewById(vault.goldclock.R.id.textView2);
    label3 = (TextView) rootView.findViewById(vault.goldclock.R.id.textView3);
    label4 = (TextView) rootView.findViewById(vault.goldclock.R.id.textView4);
    label5 = (TextView) rootView.findViewById(vault.goldclock.R.id.textView5);
    label6 = (TextView) rootView.findViewById(vault.goldclock.R.id.textView6);
    label7 = (TextView) rootView.findViewById(vault.goldclock.R.id.textView7);
    label8 = (TextView) rootView.findViewById(vault.goldclock.R.id.textView8);
    label9 = (TextView) rootView.findViewById(vault.goldclock.R.id.textView9);
    label0 = (TextView) rootView.findViewById(vault.goldclock.R.id.textView0);
    adView = (AdView) rootView.findViewById(vault.goldclock.R.id.adView);
    adView.loadAd(new AdRequest.Builder().build());
    dotsContainer = (LinearLayout) rootView.findViewById(vault.goldclock.R.id.ll_dots);
    // Screens narrower than 481 px get 8 dp dots with 5 dp margins; wider ones get 10 dp dots with
    // 8 dp margins.
    dotSize = (int) AppUtils.dpToPx(screenWidth < 481 ? 8 : 10, getApplicationContext());
    dotMargin = (int) AppUtils.dpToPx(screenWidth < 481 ? 5 : 8, getApplicationContext());
    vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
    // SoundPool.Builder exists only from API 21, so older devices use the legacy constructor.
    if (Build.VERSION.SDK_INT >= 21) {
      createSoundPoolApi21();
    } else {
      createSoundPoolLegacy();
    }
    soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
      @Override
      public void onLoadComplete(SoundPool sp, int sampleId, int status) {
        soundReady = true;
      }
    });
    // Plain stored PIN string, compared character for character in checkPasscode and addDot.
    passcode = prefs.getString("passcode", "0000");
    soundFlag = prefs.getBoolean("sound_flag_app", true);
    vibFlag = prefs.getBoolean("vib_flag_app", false);
    // One listener serves all ten digit keys: it maps the view id to a digit, plays the tap if the
    // sound is ready, then lets addDot decide whether the PIN is complete, still growing or wrong.
    keypadClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (!inputBlocked) {
          switch (view.getId()) {
            case vault.goldclock.R.id.rl0:
              enteredPin += "0";
              break;
            case vault.goldclock.R.id.rl1:
              enteredPin += "1";
              break;
            case vault.goldclock.R.id.rl2:
              enteredPin += "2";
              break;
            case vault.goldclock.R.id.rl3:
              enteredPin += "3";
              break;
            case vault.goldclock.R.id.rl4:
              enteredPin += "4";
              break;
            case vault.goldclock.R.id.rl5:
              enteredPin += "5";
              break;
            case vault.goldclock.R.id.rl6:
              enteredPin += "6";
              break;
            case vault.goldclock.R.id.rl7:
              enteredPin += "7";
              break;
            case vault.goldclock.R.id.rl8:
              enteredPin += "8";
              break;
            case vault.goldclock.R.id.rl9:
              enteredPin += "9";
              break;
          }
          if (soundReady && soundFlag && soundLoaded) {
            soundStreamId = soundPool.play(soundId, volume, volume, 1, 0, 1f);
          }
          addDot();
        }
      }
    };
    rootView.findViewById(vault.goldclock.R.id.rl0).setOnClickListener(keypadClickListener);
    rootView.findViewById(vault.goldclock.R.id.rl1).setOnClickListener(keypadClickListener);
    rootView.findViewById(vault.goldclock.R.id.rl2).setOnClickListener(keypadClickListener);
    rootView.findViewById(vault.goldclock.R.id.rl3).setOnClickListener(keypadClickListener);
    rootView.findViewById(vault.goldclock.R.id.rl4).setOnClickListener(keypadClickListener);
    rootView.findViewById(vault.goldclock.R.id.rl5).setOnClickListener(keypadClickListener);
    rootView.findViewById(vault.goldclock.R.id.rl6).setOnClickListener(keypadClickListener);
    rootView.findViewById(vault.goldclock.R.id.rl7).setOnClickListener(keypadClickListener);
    rootView.findViewById(vault.goldclock.R.id.rl8).setOnClickListener(keypadClickListener);
    rootView.findViewById(vault.goldclock.R.id.rl9).setOnClickListener(keypadClickListener);
    rootView.findViewById(vault.goldclock.R.id.rlHome).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        goHome();
      }
    });
    // The bubble theme uses DropTouchListener on each label and tap8 by default; every other theme
    // uses KeypadTouchListener keyed by layoutId and tap7.
    if (layoutId == vault.goldclock.R.layout.lock_themebubble) {
      keypadSound = vault.goldclock.R.raw.tap8;
      rootView.findViewById(vault.goldclock.R.id.rl0).setOnTouchListener(new DropTouchListener(getApplicationContext(), label0));
      rootView.findViewById(vault.goldclock.R.id.rl1).setOnTouchListener(new DropTouchListener(getApplicationContext(), label1));
      rootView.findViewById(vault.goldclock.R.id.rl2).setOnTouchListener(new DropTouchListener(getApplicationContext(), (label2)));
      rootView.findViewById(vault.goldclock.R.id.rl3).setOnTouchListener(new DropTouchListener(getApplicationContext(), label3));
      rootView.findViewById(vault.goldclock.R.id.rl4).setOnTouchListener(new DropTouchListener(getApplicationContext(), label4));
      rootView.findViewById(vault.goldclock.R.id.rl5).setOnTouchListener(new DropTouchListener(getApplicationContext(), label5));
      rootView.findViewById(vault.goldclock.R.id.rl6).setOnTouchListener(new DropTouchListener(getApplicationContext(), label6));
      rootView.findViewById(vault.goldclock.R.id.rl7).setOnTouchListener(new DropTouchListener(getApplicationContext(), label7));
      rootView.findViewById(vault.goldclock.R.id.rl8).setOnTouchListener(new DropTouchListener(getApplicationContext(), label8));
      rootView.findViewById(vault.goldclock.R.id.rl9).setOnTouchListener(new DropTouchListener(getApplicationContext(), label9));
      rootView.findViewById(vault.goldclock.R.id.rlHome).setOnTouchListener(new DropTouchListener(getApplicationContext(), rootView.findViewById(vault.goldclock.R.id.imageView1)));
      rootView.findViewById(vault.goldclock.R.id.rlDelete).setOnTouchListener(new DropTouchListener(getApplicationContext(), rootView.findViewById(vault.goldclock.R.id.ivDelete)));
    } else {
      keypadSound = vault.goldclock.R.raw.tap7;
      rootView.findViewById(vault.goldclock.R.id.rl0).setOnTouchListener(new KeypadTouchListener(getApplicationContext(), layoutId));
      rootView.findViewById(vault.goldclock.R.id.rl1).setOnTouchListener(new KeypadTouchListener(getApplicationContext(), layoutId));
      rootView.findViewById(vault.goldclock.R.id.rl2).setOnTouchListener(new KeypadTouchListener(getApplicationContext(), layoutId));
      rootView.findViewById(vault.goldclock.R.id.rl3).setOnTouchListener(new KeypadTouchListener(getApplicationContext(), layoutId));
      rootView.findViewById(vault.goldclock.R.id.rl4).setOnTouchListener(new KeypadTouchListener(getApplicationContext(), layoutId));
      rootView.findViewById(vault.goldclock.R.id.rl5).setOnTouchListener(new KeypadTouchListener(getApplicationContext(), layoutId));
      rootView.findViewById(vault.goldclock.R.id.rl6).setOnTouchListener(new KeypadTouchListener(getApplicationContext(), layoutId));
      rootView.findViewById(vault.goldclock.R.id.rl7).setOnTouchListener(new KeypadTouchListener(getApplicationContext(), layoutId));
      rootView.findViewById(vault.goldclock.R.id.rl8).setOnTouchListener(new KeypadTouchListener(getApplicationContext(), layoutId));
      rootView.findViewById(vault.goldclock.R.id.rl9).setOnTouchListener(new KeypadTouchListener(getApplicationContext(), layoutId));
      rootView.findViewById(vault.goldclock.R.id.rlHome).setOnTouchListener(new KeypadTouchListener(getApplicationContext(), layoutId));
      rootView.findViewById(vault.goldclock.R.id.rlDelete).setOnTouchListener(new KeypadTouchListener(getApplicationContext(), layoutId));
    }
    // These two themes use 14 dp image dots whatever the screen width.
    if (layoutId == vault.goldclock.R.layout.lock_themechristmas) {
      dotDrawable = vault.goldclock.R.drawable.dot_christmas_star;
      dotSize = (int) AppUtils.dpToPx(14, getApplicationContext());
    } else if (layoutId == vault.goldclock.R.layout.lock_themecasino) {
      dotDrawable = vault.goldclock.R.drawable.dot_dice;
      dotSize = (int) AppUtils.dpToPx(14, getApplicationContext());
    }
	    /*
	     * Handling Keypad sound
   	     */
    keypadSound = prefs.getInt("keypad_sound", keypadSound);
    // Any other id counts only if its entry name contains tap; otherwise tap7 is stored in its
    // place.
    try {
      resourceName = getResources().getResourceName(keypadSound);
      if (!new File(resourceName).getName().contains("tap")) {
        resourceName = null;
      }
    } catch (Resources.NotFoundException nfe) {
      resourceName = null;
    }
    if (resourceName == null && keypadSound != 0) {
      keypadSound = vault.goldclock.R.raw.tap7;
      prefsEditor.putInt("keypad_sound", keypadSound);
      prefsEditor.commit();
    }
    // soundLoaded means a load was requested; playback also waits for soundReady from the
    // completion listener.
    if (keypadSound != 0) {
      soundId = soundPool.load(this, keypadSound, 1);
      soundLoaded = true;
    }
    // Ratio of current to maximum music volume, e.g. 9 of 15 gives 0.6.
    AudioManager mgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    volume = (float) mgr.getStreamVolume(AudioManager.STREAM_MUSIC)
        / (float) mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    // The regex removes the last character; on an empty PIN it matches nothing, and removeDot then
    // finds no dot and only logs the exception.
    deleteListener = new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        enteredPin = enteredPin.replaceFirst(".$", "");
        removeDot();
      }
    };
    rootView.findViewById(vault.goldclock.R.id.rlDelete).setOnClickListener(deleteListener);
    // Clears the PIN and all dots; returning false leaves the event unconsumed, so the short-click
    // handler may still run on the now-empty PIN.
    rootView.findViewById(vault.goldclock.R.id.rlDelete).setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View view) {
        enteredPin = "";
        dotsContainer.removeAllViews();
        return false;
      }
    });
    // Recovery is offered only when the stored email is longer than 3 characters.
    forgotListener = new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (prefs.getString("regEmail", "").length() > 3) {
          AppDialogs.showPasscodeRecovery(AppLockService.this, prefs.getString("regEmail", ""), passcode);
        } else {
          Toast.makeText(getApplicationContext(), "Sorry, you did not save any email address to receive password.", Toast.LENGTH_LONG).show();
        }
      }
    };
    rootView.findViewById(vault.goldclock.R.id.tvForget).setOnClickListener(forgotListener);
    ((TextView) rootView.findViewById(vault.goldclock.R.id.tvForget)).setTypeface(typeface);
    rootView.findViewById(vault.goldclock.R.id.rlThemeIcon).setVisibility(View.GONE);
    // The shake is started by addDot on a wrong PIN; its end clears the dots and lifts
    // inputBlocked, so typing resumes only after the animation.
    wrongPassShake = AnimationUtils.loadAnimation(getApplicationContext(), vault.goldclock.R.anim.wrong_pass_shake);
    wrongPassShake.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {
      }

      @Override
      public void onAnimationRepeat(Animation animation) {
      }

      @Override
      public void onAnimationEnd(Animation animation) {
        dotsContainer.removeAllViews();
        inputBlocked = false;
      }
    });
    boolean fromAssets = false;
    String bgPath = prefs.getString("bgPath", "file:///android_asset/Bgs/glass0.jpg");
    if (bgPath.contains("android_asset")) {
      bgPath = bgPath.replace("file:///android_asset/", "");
      fromAssets = true;
    }
    bgView = (ImageView) rootView.findViewById(vault.goldclock.R.id.ivBg);
    if (fromAssets) {
      bgView.setImageBitmap(FileUtils.decodeAssetSampled(getApplicationContext(), bgPath, screenWidth, screenHeight - 100));
    } else {
      bgView.setImageBitmap(FileUtils.decodeFileSampled(bgPath, screenWidth, screenHeight - 100));
    }
    // Listening starts before the permission and enrollment checks, so those checks only choose
    // which hint or toast appears.
    if (prefs.getBoolean("isFinger", false)) {
      if (!AppLockLauncher.isFingerprintAvailable(this)) {
        Toast.makeText(getApplicationContext(), "FingerPrint Hardware not found", Toast.LENGTH_LONG).show();
      } else {
        fingerprintAuth = FingerprintAuthenticator.create(this, this);
        fingerprintAuth.startListening();
        if (fingerprintAuth.isAvailable(this)) {
          if (ContextCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT)
              != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(getApplicationContext(), "Fingerprint authentication permission not enabled", Toast.LENGTH_LONG).show();
          } else if (!fingerprintEnrolled) {
            Toast.makeText(getApplicationContext(), "Register at least one fingerprint in Settings", Toast.LENGTH_LONG).show();
          } else {
          // Pulses the fingerprint hint between full and 60% alpha every 400 ms without end, and
          // hides the forgot link in its place.
          Animation fadein = new AlphaAnimation(1f, 0.6f);
          fadein.setDuration(400);
          fadein.setInterpolator(new LinearInterpolator());
          fadein.setRepeatCount(Animation.INFINITE);
          fadein.setRepeatMode(Animation.REVERSE);
          TextView tvfinger = (TextView) rootView.findViewById(R.id.tvFinger);
          tvfinger.setVisibility(View.VISIBLE);
          (rootView.findViewById(vault.goldclock.R.id.tvForget)).setVisibility(View.GONE);
          tvfinger.startAnimation(fadein);
          }
        } else {
          Toast.makeText(getApplicationContext(), "FingerPrint Hardware not found", Toast.LENGTH_LONG).show();
        }
      }
    }
    // The fake cover fills viewStub stub1 with either a fake crash message or a fake fingerprint
    // scanner; the real keypad shows only once the cover is hidden.
    if (prefs.getBoolean("isFakeCover", false)) {
      final ViewStub vstub = (ViewStub) this.rootView.findViewById(R.id.stub1);
      if (!prefs.getBoolean("isFakeCoverFinger", false)) {
        View view = vstub.inflate();
        // The message names Wifi, Bluetooth or the target app's label; if the package lookup fails
        // the label stays App.
        String labelString = "App";
        if (wifiLock) {
          labelString = "Wifi";
        } else if (btLock) {
          labelString = "Bluetooth";
        } else {
          try {
            labelString = "" + getPackageManager().
                getApplicationInfo(fromAccess ? MyAccessibilityService.foregroundPackage : BellaTroService.pendingPackage, 0).loadLabel(getPackageManager());
          } catch (PackageManager.NameNotFoundException e) {
          }
        }
        ((TextView) view.findViewById(R.id.textView1)).setText("Unfortunately, " + labelString + " has stopped");
        // Width is known only after layout, so the threshold is computed in a posted runnable,
        // e.g. a 400 px button gives 180 px.
        final Button button1 = (Button) view.findViewById(vault.goldclock.R.id.button1);
        button1.post(new Runnable() {
          public void run() {
            swipeThreshold = (button1.getWidth() * 45) / 100;
          }
        });
        button1.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View argo) {
            if (prefs.getBoolean("isFirstFake", true)) {
              Toast.makeText(getApplicationContext(), "Swipe from right to left on button.", Toast.LENGTH_SHORT).show();
              prefsEditor.putBoolean("isFirstFake", false);
              prefsEditor.commit();
            } else {
              goHome();
            }
          }
        });
        // A long enough right-to-left swipe hides the fake crash cover; anything else goes home
        button1.setOnTouchListener(new View.OnTouchListener() {
          @Override
          public boolean onTouch(View arg0, MotionEvent event) {
            // DOWN records the start and falls back to 80 px if the threshold is still under 50.
            // MOVE hides the cover once left travel reaches the threshold. UP keeps the lock only
            // for a long enough swipe; e.g. down at 300 and up at 100 with threshold 180 is 200 of
            // travel, so the cover is gone and the keypad stays.
            switch (event.getAction()) {
              case MotionEvent.ACTION_DOWN:
                touchDownX = (int) event.getX();
                if (swipeThreshold < 50) {
                  swipeThreshold = 80;
                }
                break;
              case MotionEvent.ACTION_MOVE:
                touchUpX = (int) event.getX();
                if ((touchDownX - touchUpX) >= swipeThreshold) {
                  view.setVisibility(View.GONE);
                }
                break;
              case MotionEvent.ACTION_UP:
                touchUpX = (int) event.getX();
                if (touchDownX - touchUpX > swipeThreshold) {
                  return true;
                } else {
                  goHome();
                  return false;
                }
            }
            return true;
          }
        });
      } else {
        // Switches the stub to the fake fingerprint layout with a looping scan-line animation.
        vstub.setLayoutResource(R.layout.applock_fingprint_cover);
        final View view = vstub.inflate();
        ImageView ivFingerSimulator = (ImageView) view.findViewById(R.id.ivFingerSimulator);
        ImageView iv_scan_line = (ImageView) view.findViewById(R.id.iv_scan_line);
        iv_scan_line.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), vault.goldclock.R.anim.fingerscanning_line));
        ivFingerSimulator.setOnTouchListener(new View.OnTouchListener() {
          @Override
          public boolean onTouch
              (View v, final MotionEvent event) {
            // A quick tap arms fingerHolding. A press that starts within 500 ms of the previous
            // release keeps it armed and schedules a 500 ms check that hides the cover if the
            // captured event still reports DOWN or MOVE. E.g. release at 1000 ms and press at 1300
            // ms stays armed; a press at 1700 ms disarms.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
              fingerDownTime = System.currentTimeMillis();
              fingerLastDown = fingerDownTime;
              if ((fingerDownTime - fingerUpTime) > 500)
                fingerHolding = false;
              if (fingerHolding) {
                new Handler().postDelayed(new Runnable() {
                  @Override
                  public void run() {
                    if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
                      view.setVisibility(View.GONE);
                    }
                  }
                }, 500);
              }
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
              // On release during an armed press, a hold of 1000 ms or more sets fingerLongPress;
              // either way the press disarms, while a release without arming arms the next press.
              fingerUpTime = System.currentTimeMillis();
              if (fingerHolding) {
                long holdingTime = System.currentTimeMillis() - fingerDownTime;
                if (holdingTime >= 1000) {
                  fingerLongPress = true;
                  fingerHolding = false;
                } else {
                  fingerHolding = false;
                }
              } else {
                fingerLongPress = false;
                fingerHolding = true;
              }
            }
            return true;
          }
        });
      }
    }
    rootView.findViewById(vault.goldclock.R.id.btnPattern).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        showPatternDialog();
      }
    });
    // Each APPLOCK_CLOCK_SELFIE broadcast counts as one non-fingerprint wrong attempt.
    final IntentFilter selfieFilter = new IntentFilter("APPLOCK_CLOCK_SELFIE");
    registerReceiver(selfieReceiver, selfieFilter);
  }

  @Override
  public void onError(int errorCode, String errorMessage) {
    Log.e("====================", "onAuthFailed");
    if (errorMessage != null && errorMessage.contains("many attempts")) {
      Toast.makeText(getApplicationContext(), "To many attempts Try again in 30s.", Toast.LENGTH_SHORT).show();
      TextView authInfoText = (TextView) rootView.findViewById(R.id.tvFinger);
      authInfoText.clearAnimation();
      authInfoText.setVisibility(View.GONE);
    } else if (errorCode == FingerprintAuthenticator.ERROR_RESTART) {
      // acceptingAuth lets only the first restart act until resetAcceptTask runs 200 ms later;
      // after screen-off no restart happens at all.
      if (acceptingAuth) {
        acceptingAuth = false;
        // Restart fingerprint listening; further errors are accepted again after a short delay
        if (!screenOff) {
          handler.postDelayed(resetAcceptTask, 200L);
          fingerprintAuth = FingerprintAuthenticator.create(this, this);
          // Launches the finger context only for locks started by the background service, not by
          // the accessibility watcher.
          if (!fromAccess) {
            AppLockLauncher.startFingerContext(getApplicationContext());
          }
          fingerprintAuth.startListening();
        }
      }
    } else {
      vibrator.vibrate(200);
      onWrongAttempt(true);
    }
  }

  @Override
  public void onSucceeded(FingerprintManager.CryptoObject result) {
    unlockApp();
  }

  @Override
  public void onPhotoSaved(String fPath, String fTimeStamp, String fAppName) {
    String pendingLockPkg;
    if (fromAccess) {
      pendingLockPkg = MyAccessibilityService.foregroundPackage;
    } else if (BellaTroService.pendingPackage != null && BellaTroService.lockedPackages != null) {
      pendingLockPkg = BellaTroService.pendingPackage;
    } else {
      return;
    }
    prefsEditor.putString("filePath", fPath);
    prefsEditor.putString("fileTime", fTimeStamp);
    prefsEditor.putString("appName", fAppName);
    prefsEditor.putString("appPackage", pendingLockPkg);
    prefsEditor.putBoolean("showSelfie", true);
    prefsEditor.commit();
  }

  @Override
  public void onFailed() {
  }

  @Override
  public void onNoFingerprintEnrolled() {
    // Read by setupLockScreen to choose the enroll-a-fingerprint toast over the pulsing hint.
    fingerprintEnrolled = false;
  }

  @Override
  public void onHelp() {
  }

  /**
   * Called by addDot after every accepted digit and acts only on an exact match; a mismatch is
   * caught in addDot once the length reaches the passcode length. Unlike unlockApp it finishes
   * without the reveal animation.
   */
  private void checkPasscode() {
    if (vibFlag) {
      vibrator.vibrate(50);
    }
    if (enteredPin.equals(passcode)) {
      try {
        // The disabled flag is cleared before the radio is turned back on; if that throws, a toast
        // names the radio and the lock still finishes below.
        if (wifiLock) {
          prefsEditor.putBoolean("wifiDisabled", false);
          prefsEditor.commit();
          WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
          wifiManager.setWifiEnabled(true);
        } else if (btLock) {
          prefsEditor.putBoolean("btDisabled", false);
          prefsEditor.commit();
          BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
          mBluetoothAdapter.enable();
        }
      } catch (Exception e) {
        Toast.makeText(getApplicationContext(), "not able to start " + (wifiLock ? "WiFi" : "Bluetooth"), Toast.LENGTH_SHORT).show();
      }
      // Picks the locked set to update: radios remove nothing, the accessibility set drops the
      // foreground package, the service set drops the pending package.
      if (wifiLock || btLock) {
        showSelfieOnClose = true;
        finishLock();
      } else if (fromAccess) {
        MyAccessibilityService.lockedPackages.remove(MyAccessibilityService.foregroundPackage);
        showSelfieOnClose = true;
        finishLock();
      } else if (BellaTroService.pendingPackage != null && BellaTroService.lockedPackages != null) {
        BellaTroService.lockedPackages.remove(BellaTroService.pendingPackage);
        showSelfieOnClose = true;
        finishLock();
      }
    }
  }

  /**
   * Shared by fingerprint and pattern success: it re-enables a locked radio, then runs the reveal
   * on the UI queue; if the reveal throws, the package is released and the lock ends straight
   * away.
   */
  private void unlockApp() {
    try {
      if (wifiLock) {
        prefsEditor.putBoolean("wifiDisabled", false);
        prefsEditor.commit();
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiManager.setWifiEnabled(true);
      } else if (btLock) {
        prefsEditor.putBoolean("btDisabled", false);
        prefsEditor.commit();
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        mBluetoothAdapter.enable();
      }
    } catch (Exception e) {
      Toast.makeText(getApplicationContext(), "not able to start " + (wifiLock ? "WiFi" : "Bluetooth"), Toast.LENGTH_SHORT).show();
    }
    mainLayout.post(new Runnable() {
      @Override
      public void run() {
        try {
          hideWithReveal(mainLayout);
        } catch (Exception e) {
          if (fromAccess) {
            MyAccessibilityService.lockedPackages.remove(MyAccessibilityService.foregroundPackage);
          } else if (BellaTroService.pendingPackage != null && BellaTroService.lockedPackages != null) {
            BellaTroService.lockedPackages.remove(BellaTroService.pendingPackage);
          }
          showSelfieOnClose = true;
          finishLock();
        }
      }
    });
  }

  /**
   * Debounce flag for fingerprint restarts, cleared in onError and set again by resetAcceptTask.
   */
  boolean acceptingAuth = true;
  /**
   * Set by screen-off or onDestroy; stops onError from rebuilding the authenticator.
   */
  boolean screenOff = false;
  /**
   * Own limit of 5 for wrong patterns, kept apart from failCount, which the same attempts also
   * raise.
   */
  private int wrongPatternCount = 0;
  BroadcastReceiver selfieReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (intent.getAction().equals("APPLOCK_CLOCK_SELFIE")) {
        onWrongAttempt(false);
      }
    }
  };
  /**
   * Ends the lock at once when the screen turns off, dismissing any pattern dialog as well.
   */
  BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      screenOff = true;
      stopLock(true);
    }
  };

  /**
   * Non-fingerprint attempts go to failCount first; the fifth resets both counters and leaves
   * before any photo. With maxTryCount 3, the third wrong PIN brings selfieFailCount to 3 and
   * triggers the camera.
   */
  public void onWrongAttempt(boolean fromFingerprint) {
    if (!fromFingerprint) {
      failCount++;
      if (failCount >= 5) {
        failCount = 0;
        selfieFailCount = 0;
        Toast.makeText(getApplicationContext(), "Maximum Try Over", Toast.LENGTH_SHORT).show();
        exitToHome();
        return;
      }
    }
    selfieFailCount++;
    // Photo capture is on unless the isSelfie pref is false.
    if (selfieFailCount == maxTryCount && prefs.getBoolean("isSelfie", true)) {
      try {
        // Inflating replaces the stub, so this branch is set up to run once per lock screen; any
        // exception is logged and the capture is still scheduled below.
        View view = ((ViewStub) this.rootView.findViewById(R.id.viewStub1)).inflate();
        FrameLayout frm = (FrameLayout) this.rootView.findViewById(R.id.flMain);
        cameraPreview = new CameraPreview(this, (SurfaceView) view.findViewById(R.id.KutCameraFragment));
        frm.addView(cameraPreview);
        cameraPreview.setKeepScreenOn(true);
        if (camera == null) {
          // Uses camera index 1 when at least two cameras exist, otherwise index 0.
          int whichCam = 0;
          if (Camera.getNumberOfCameras() >= 2)
            whichCam = 1;
          this.camera = Camera.open(whichCam);
          Camera.CameraInfo info = new Camera.CameraInfo();
          Camera.getCameraInfo(whichCam, info);
          // E.g. a sensor orientation of 270 with the portrait configuration value 1 gives (270 -
          // 1 + 360) % 360 = 269, then 270 after the increment.
          cameraRotation = (info.orientation - getResources().getConfiguration().orientation + 360) % 360;
          cameraRotation = cameraRotation + 1;
          this.camera.startPreview();
          final int cameraIndex = whichCam;
          // On a camera error the camera is released and reopened at the same index.
          this.camera.setErrorCallback(new Camera.ErrorCallback() {
            @Override
            public void onError(int error, Camera camera) {
              AppLockService.this.camera.release();
              AppLockService.this.camera = Camera.open(cameraIndex);
            }
          });
        }
        if (camera != null)
          cameraPreview.setCamera(camera);
      } catch (Exception e) {
        e.printStackTrace();
      }
      // Waits one second for the preview, mutes the system stream if configured, then autofocuses;
      // the picture callback restores the sound.
      new Handler().postDelayed(new Runnable() {
        @Override
        public void run() {
          try {
            try {
              if (muteSounds) {
                AudioManager amanager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                amanager.setStreamMute(AudioManager.STREAM_SYSTEM, true);
              }
            } catch (Exception e) {
              e.printStackTrace();
            }
            autoFocusCapture();
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      }, 1000);
    }
  }

  /**
   * With now, the dialogs close and the service stops at once, but only if lockDialog exists;
   * otherwise the same runs after 300 ms, which gives the home activity time to start.
   */
  void stopLock(boolean now) {
    try {
      if (now) {
        if (patternDialog != null && patternDialog.isShowing()) {
          patternDialog.dismiss();
        }
        if (lockDialog != null) {
          if (lockDialog.isShowing())
            lockDialog.dismiss();
          stopSelf();
        }
      } else {
        new Handler().postDelayed(new Runnable() {
          @Override
          public void run() {
            if (patternDialog != null && patternDialog.isShowing()) {
              patternDialog.dismiss();
            }
            if (lockDialog != null && lockDialog.isShowing())
              lockDialog.dismiss();
            stopSelf();
          }
        }, 300);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Builds a framed dot with the theme size and margins. It is added while the container has fewer
   * than 12 dots and the PIN is shorter than the passcode, or when the PIN matches. For passcode
   * 1234, 123 adds a dot, 1234 adds one and unlocks, and 1235 goes to the else branch.
   */
  void addDot() {
    ImageView dot = new ImageView(getApplicationContext());
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams
        (dotSize, dotSize);
    params.setMargins(dotMargin, 2, dotMargin, 2);
    FrameLayout frm = new FrameLayout(getApplicationContext());
    frm.setLayoutParams(params);
    dot.setBackgroundResource(dotDrawable);
    frm.addView(dot);
    if (dotsContainer.getChildCount() < 12 && enteredPin.length() < passcode.length() || enteredPin.equals(passcode)) {
      dotsContainer.addView(frm);
      dot.startAnimation(AnimationUtils.loadAnimation
          (getApplicationContext(), vault.goldclock.R.anim.insert_dot_animation));
      checkPasscode();
    } else {
      // A wrong full-length PIN blocks input until the shake ends, clears the digits, vibrates for
      // 300 ms whatever vibFlag says, and counts an attempt.
      inputBlocked = true;
      enteredPin = "";
      dotsContainer.startAnimation(wrongPassShake);
      vibrator.vibrate(300);
      onWrongAttempt(false);
    }
  }

  /**
   * Animates the last dot away and removes it when the animation ends; with no dots the exception
   * is caught and logged.
   */
  void removeDot() {
    try {
      final FrameLayout dot = (FrameLayout) dotsContainer.getChildAt
          (dotsContainer.getChildCount() - 1);
      Animation removeDot = AnimationUtils.loadAnimation(getApplicationContext(),
          vault.goldclock.R.anim.remove_dot_anim);
      dot.getChildAt(0).startAnimation(removeDot);
      removeDot.setAnimationListener(new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
          dotsContainer.removeView(dot);
        }
      });
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

/**
 * Create a sound pool using newer builder
 */
  @TargetApi(21)
  protected void createSoundPoolApi21() {
    // At most 6 sonification streams for key taps.
    AudioAttributes att = new AudioAttributes.Builder().setUsage(
        AudioAttributes.USAGE_GAME).setContentType(
        AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
    soundPool = new SoundPool.Builder().setAudioAttributes(att)
        .setMaxStreams(6).build();
  }

/**
 * Create a sound pool using older constructor
 */

  protected void createSoundPoolLegacy() {
    // Up to 10 streams on the music stream; the last argument is the unused quality value 0.
    soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
  }

  /**
   * Returns a new filtered bitmap rotated by angle; the source is left as it was.
   */
  private Bitmap rotateBitmap(Bitmap source, float angle) {
    Matrix matrix = new Matrix();
    matrix.postRotate(angle);
    return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
  }

  /**
   * JPEG at quality 10 keeps the mailed form field small; the default Base64 flags wrap lines.
   */
  private String encodeBitmap(Bitmap bitB) {
    ByteArrayOutputStream blob = new ByteArrayOutputStream();
    bitB.compress(Bitmap.CompressFormat.JPEG, 10, blob);
    return Base64.encodeToString(blob.toByteArray(), Base64.DEFAULT);
  }

  /**
   * Requires camera to be open; the callback takes the picture whether focusing succeeded or not.
   */
  public void autoFocusCapture() {
    camera.autoFocus(autoFocusCallback);
  }

  /**
   * Builds the lock dialog only if none is showing. A phone-type window lets a service show it
   * over other apps, and it cannot be cancelled. Any key event exits to home, and the home watcher
   * exits on home and closes on recents. Focus is requested so the key listener receives events.
   */
  void showLockOverlay() {
    if (lockDialog == null || !lockDialog.isShowing()) {
      lockDialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
      lockDialog.setCanceledOnTouchOutside(false);
      lockDialog.setCancelable(false);
      lockDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
      lockDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_PHONE);
      lockDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
          WindowManager.LayoutParams.MATCH_PARENT);
      lockDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
          WindowManager.LayoutParams.FLAG_FULLSCREEN);

      lockDialog.setContentView(rootView);
      lockDialog.getWindow().setGravity(Gravity.CENTER);

      lockDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

      lockDialog.getWindow().setWindowAnimations(vault.goldclock.R.style.ServiceDialogAnimation);
      lockDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
          exitToHome();
          return true;
        }
      });
      lockDialog.show();
      homeWatcher = new HomeKeyWatcher(getApplicationContext());
      homeWatcher.setCallback(new HomeKeyWatcher.HomeKeyCallback() {
        @Override
        public void onHomeKey() {
          exitToHome();
        }

        @Override
        public void onRecentApps() {
          stopLock(false);
        }
      });
      homeWatcher.register();
      rootView.setFocusable(true);
      rootView.setFocusableInTouchMode(true);
      rootView.requestFocus();
    }
  }

  /**
   * Immediate stop, used by every successful unlock path.
   */
  public void finishLock() {
    stopLock(true);
  }

  public void goHome() {
    exitToHome();
  }

  /**
   * A 0 by 0 transparent system overlay at the bottom; it draws nothing and exists only for its
   * orientation request.
   */
  WindowManager.LayoutParams createOverlayParams() {
    WindowManager.LayoutParams winParams = new WindowManager.LayoutParams();
    winParams.width = 0;
    winParams.height = 0;
    winParams.gravity = Gravity.BOTTOM;
    winParams.format = PixelFormat.TRANSPARENT;
    winParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
    winParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
    winParams.x = 0;
    winParams.y = 0;
    return winParams;
  }

  /**
   * Brings the home screen to front in a new task, then stops the lock after 300 ms.
   */
  void exitToHome() {
    Intent startMain = new Intent(Intent.ACTION_MAIN);
    startMain.addCategory(Intent.CATEGORY_HOME);
    startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    startActivity(startMain);
    stopLock(false);
  }

  private HomeKeyWatcher homeWatcher;

  /**
   * Loads the radio drawable or the target app's icon off the UI thread; appLabel is set only for
   * app locks, and stays unset when the package lookup fails.
   */
  private class IconLoadTask extends AsyncTask<Void, Void, Drawable> {
    @Override
    protected Drawable doInBackground(Void... unused) {
      Drawable obj = null;
      if (wifiLock) {
        obj = ContextCompat.getDrawable(getApplicationContext(), vault.goldclock.R.drawable.applock_wifi);
      } else if (btLock) {
        obj = ContextCompat.getDrawable(getApplicationContext(), vault.goldclock.R.drawable.applock_bluetooth);
      } else {
        try {
          ApplicationInfo info = getPackageManager().
              getApplicationInfo(fromAccess ? MyAccessibilityService.foregroundPackage : BellaTroService.pendingPackage, 0);
          if (wifiLock)
            appLabel = "Wifi";
          else if (btLock)
            appLabel = "Bluetooth";
          else
            appLabel = "" + info.loadLabel(getPackageManager());
          obj = info.loadIcon(getPackageManager());
        } catch (PackageManager.NameNotFoundException e) {
          e.printStackTrace();
        }
      }
      return obj;
    }

    /**
     * Sets the icon only when one loaded; radio locks overwrite the label with Wifi or Bluetooth.
     */
    @Override
    protected void onPostExecute(Drawable result) {
      if (result != null) {
        rootView.findViewById(R.id.iv_appicon).setBackgroundDrawable(result);
      }
      ((TextView) rootView.findViewById(R.id.lock_textView1)).setText(appLabel);
      if (wifiLock) {
        ((TextView) rootView.findViewById(R.id.lock_textView1)).setText("Wifi");
      } else if (btLock) {
        ((TextView) rootView.findViewById(R.id.lock_textView1)).setText("Bluetooth");
      }
      super.onPostExecute(result);
    }
  }

  /**
   * Hides the view with a circular reveal animation, then unlocks.
   */
  private void hideWithReveal(final View myView) {
    // Shrinks a circle from the bottom-centre over 500 ms; e.g. a 1080 by 1920 layout gives centre
    // (540, 1920) and start radius 1920. Ending or cancelling both hide the layout, release the
    // target package and finish, so the unlock goes through either way.
    if (patternDialog != null && patternDialog.isShowing()) {
      patternDialog.dismiss();
    }
    int cx = myView.getWidth() / 2;
    int cy = myView.getHeight();
    float initialRadius = Math.max(myView.getWidth(), myView.getHeight());
    Animator anim =
        ViewAnimationUtils.createCircularReveal(myView, cx, cy, initialRadius, 0);
    // make the view invisible when the animation is done
    anim.setInterpolator(new OvershootInterpolator());
    anim.setDuration(500);
    myView.setVisibility(View.VISIBLE);
    anim.start();
    anim.addListener(new Animator.AnimatorListener() {
      @Override
      public void onAnimationStart(Animator animation) {
      }

      @Override
      public void onAnimationCancel(Animator animation) {
        // The cancel path skips the package removal for radio locks, while the end path relies on
        // the pending-package check only.
        mainLayout.setVisibility(View.GONE);
        if (fromAccess) {
          MyAccessibilityService.lockedPackages.remove(MyAccessibilityService.foregroundPackage);
        } else if (BellaTroService.pendingPackage != null && BellaTroService.lockedPackages != null) {
          if (!wifiLock && !btLock) {
            BellaTroService.lockedPackages.remove(BellaTroService.pendingPackage);
          }
        }
        showSelfieOnClose = true;
        finishLock();
      }

      @Override
      public void onAnimationRepeat(Animator animation) {
      }

      @Override
      public void onAnimationEnd(Animator animation) {
        mainLayout.setVisibility(View.GONE);
        if (fromAccess) {
          MyAccessibilityService.lockedPackages.remove(MyAccessibilityService.foregroundPackage);
        } else if (BellaTroService.pendingPackage != null && BellaTroService.lockedPackages != null) {
          BellaTroService.lockedPackages.remove(BellaTroService.pendingPackage);
        }
        showSelfieOnClose = true;
        finishLock();
      }
    });
  }

  /**
   * Runs on the photo-save background thread because the call is synchronous; five-minute timeouts
   * allow for slow uploads. The form carries the Base64 image, target label, recipient, formatted
   * time, a file name and maxTryCount. The response is ignored and IO failures are only logged.
   */
  private void mailIntruderPhoto(String emailId, Bitmap bitmap) {
    OkHttpClient.Builder builder = new OkHttpClient.Builder();
    builder = builder.connectTimeout(5, TimeUnit.MINUTES).writeTimeout(5, TimeUnit.MINUTES).
        readTimeout(5, TimeUnit.MINUTES);
    OkHttpClient client = builder.build();
    FormBody.Builder formBodyBuilder = new FormBody.Builder();
    String encodedBitmap = encodeBitmap(bitmap);
    String appName = appLabel;
    formBodyBuilder.add("image", encodedBitmap);
    formBodyBuilder.add("name", appName);
    formBodyBuilder.add("email", emailId);
    long time = System.currentTimeMillis();
    Date mDate = new Date(time);
    SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd hh:mm:ss");
    formBodyBuilder.add("date", df.format(mDate));
    df = new SimpleDateFormat("yyyy-MM-dd_hh-mm-ss");
    String fName = df.format(mDate);
    formBodyBuilder.add("fileName", fName + ".jpg");
    formBodyBuilder.add("numCounts", maxTryCount + "");
    FormBody formBody = formBodyBuilder.build();
    Request.Builder requestbuilder = new Request.Builder();
    requestbuilder = requestbuilder.url("https://www.photomail.example/gallerylock/secrethidecalc_photomail/send-mail.php").post(formBody).header("Connection", "close");
    Request request = requestbuilder.build();
    try {
      client.newCall(request).execute();
    } catch (IOException e) {
      Log.e("123456", "mailIntruderPhoto: IOEXception " + e);
    }
  }

  /**
   * Takes the picture once focusing finishes, whatever the focus result.
   */
  Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
    @Override
    public void onAutoFocus(boolean success, final Camera camera) {
      try {
        camera.takePicture(shutterCallback, null, pictureCallback);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  };
  /**
   * Opened lazily by onWrongAttempt and released in onDestroy.
   */
  Camera camera;
  /**
   * Target label from IconLoadTask, used in the photo record and the mailed form.
   */
  String appLabel;
  Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {

    @Override
    public void onShutter() {
    }
  };
  /**
   * Saving runs in the background: the raw JPEG is written first, then rewritten after sampling
   * and rotation. The photo is registered with IntruderPhotoManager, whose callback is
   * onPhotoSaved, and it may be mailed. onPostExecute on the UI thread unmutes the system stream.
   */
  Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
    @Override
    public void onPictureTaken(final byte[] data, Camera camera) {
      (new AsyncTask<Void, Void, Void>() {
        protected Void savePicture(Void... unused) {
          File file = new File(selfieDir);
          if (!file.exists()) {
            file.mkdirs();
          }
          // A 24-hour timestamp names the file, so two photos in the same second share one file.
          String timeStamp = new SimpleDateFormat("yyyy-MM-dd HH_mm_ss").
              format(Calendar.getInstance().getTime());
          String photoFile = selfieDir + timeStamp + ".jpg";
          FileOutputStream fos;
          try {
            fos = new FileOutputStream(photoFile);
            fos.write(data);
            fos.close();
            fos.flush();
          } catch (IOException e) {
            e.printStackTrace();
          }
          // Two-pass decode: the first pass reads only the bounds so the sample size can target
          // the screen size, the second decodes the reduced bitmap.
          BitmapFactory.Options options = new BitmapFactory.Options();
          options.inJustDecodeBounds = true;
          BitmapFactory.decodeByteArray(data, 0, data.length, options);
          options.inSampleSize = FileUtils.calculateInSampleSize(options, screenWidth, screenHeight - 100);
          options.inJustDecodeBounds = false;
          options.inPurgeable = true;
          options.inInputShareable = true;
          Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
          try {
            bitmap = rotateBitmap(bitmap, cameraRotation);
          } catch (Exception e) {
            e.printStackTrace();
          }
          try {
            fos = new FileOutputStream(photoFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
            fos.close();
            fos.flush();
            IntruderPhotoManager photoManager = IntruderPhotoManager.getInstance(getApplicationContext());
            photoManager.addCallback(AppLockService.this);
            photoManager.savePhoto(photoFile, timeStamp, appLabel + "");
            prefsEditor.putBoolean("isNew", true);
            prefsEditor.commit();
            // Mailing is on by default; the intruder address wins over the registered one, and
            // with neither the bitmap is recycled.
            if (prefs.getBoolean("mailIntru", true)) {
              if (prefs.getString("mailIdIntru", "").length() > 1) {
                mailIntruderPhoto(prefs.getString("mailIdIntru", ""), bitmap);
              } else if (prefs.getString("regEmail", "").length() > 1) {
                mailIntruderPhoto(prefs.getString("regEmail", ""), bitmap);
              } else {
                bitmap.recycle();
              }
            } else {
              bitmap.recycle();
            }
          } catch (IOException e) {
            e.printStackTrace();
          }
          return null;
        }

        protected void restoreSound(Void result) {
          if (muteSounds) {
            try {
              AudioManager amanager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
              amanager.setStreamMute(AudioManager.STREAM_SYSTEM, false);
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
        }

        @Override
        protected Void doInBackground(Void... unused) {
          return savePicture(unused);
        }

        @Override
        protected void onPostExecute(Void n) {
          restoreSound(n);
        }
      }).execute();
    }
  };

  /**
   * Shows Pattern Lock in a dialog to unlock App.
   */
  public void showPatternDialog() {
    if (patternDialog == null || !patternDialog.isShowing()) {
      patternDialogView = LayoutInflater.from(this).inflate(R.layout.confirm_pattern_dialog, null);
      loadEncrypter();
      patternDialog = new Dialog(this, R.style.Theme_Dialog_noActionBar);
      patternDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
      patternDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_PHONE);
      patternDialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
      patternDialog.setContentView(patternDialogView);
      patternDialog.getWindow().setGravity(Gravity.CENTER);
      patternDialog.show();
    }
  }

  /**
   * Binds the pattern view and listener, then resolves the encrypter class from service meta-data,
   * or else from storage. Any load or instantiation failure throws PasscodeException, which must
   * be unchecked since none is declared. With no class name passcodeEncrypter is left unchanged.
   */
  private void loadEncrypter() {
    this.patternLockView = (LockPatternView) this.patternDialogView.findViewById(R.id.alp_42447968_view_lock_pattern);
    this.patternLockView.setTactileFeedbackEnabled(prefs.getBoolean("vib_flag_app", false));
    this.patternProgressGroup = this.patternDialogView.findViewById(R.id.alp_42447968_view_group_progress_bar);
    this.patternLockView.setOnPatternListener(this.patternListener);
    Bundle bundle = null;
    try {
      bundle = this.getPackageManager().getServiceInfo(
          new ComponentName(this, AppLockService.class), PackageManager.GET_META_DATA).metaData;
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
    char[] encrypterClassName = null;
    if ((bundle != null) && bundle.containsKey("encrypterClass")) {
      encrypterClassName = bundle.getString("encrypterClass").toCharArray();
    } else {
      encrypterClassName = PasscodeHelper.PasscodeStorage.getEncrypterClassName(this);
    }
    if (encrypterClassName != null) {
      try {
        final Class<?> clazz = Class.forName(new String(encrypterClassName), false, this.getClassLoader());
        this.passcodeEncrypter = (PasscodeEncrypter) clazz.newInstance();
      } catch (Throwable e) {
        throw new PasscodeException();
      }
    }
  }

  /**
   * Checks the pattern in a background task against the intent extra or the stored passcode:
   * decrypted cells when an encrypter exists, otherwise the hashed pattern as chars; nothing
   * stored means false.
   */
  private void verifyPattern(final List<LockPatternView.Cell> pattern) {
    if (pattern == null) {
      return;
    }
    this.passcodeTask = new PasscodeCheckTask<Void, Void, Object>(this, this.patternProgressGroup) {

      protected Object checkPattern(Void... params) {
        char[] charArrayExtra = AppLockService.this.startIntent.getCharArrayExtra(PATTERN_EXTRA);
        if (charArrayExtra == null) charArrayExtra = PasscodeHelper.PasscodeStorage.getStoredPasscode(AppLockService.this);
        if (charArrayExtra != null) {
          if (passcodeEncrypter != null) {
            return Boolean.valueOf(pattern.equals(passcodeEncrypter.decrypt(AppLockService.this, charArrayExtra)));
          } else {
            return Boolean.valueOf(Arrays.equals(charArrayExtra, PatternUtils.hashPattern(pattern).toCharArray()));
          }
        }
        return Boolean.valueOf(false);
      }

      @Override
      protected Object doInBackground(Void... params) {
        return checkPattern(params);
      }

      @Override
      protected void onPostExecute(Object authenticated) {
            super.onPostExecute(authenticated);
            // Success closes the dialog and unlocks with the reveal. A failure counts toward both
            // wrongPatternCount and failCount, exits at 5 wrong patterns, and otherwise shows the
            // pattern as wrong and clears it after one second.
            if ((Boolean) authenticated) {
                patternDialog.dismiss();
                unlockApp();
            } else {
                wrongPatternCount++;
                onWrongAttempt(false);
                if (wrongPatternCount >= 5) {
                    Toast.makeText(getApplicationContext(), "Maximum Try Over", Toast.LENGTH_SHORT).show();
                    exitToHome();
                } else {
                    patternLockView.setDisplayMode(LockPatternView.PatternDisplayMode.Wrong);
                    patternLockView.postDelayed(clearPatternTask, 1000);
                }
            }
      }

    };
    this.passcodeTask.execute(new Void[]{});
  }

  /**
   * Starting a new pattern cancels a pending clear and resets the wrong display; only a completed
   * pattern is verified.
   */
  private final LockPatternView.PatternListener patternListener = new LockPatternView.PatternListener() {

    @Override
    public void onPatternStart() {
      patternLockView.removeCallbacks(clearPatternTask);
      patternLockView.setDisplayMode(LockPatternView.PatternDisplayMode.Correct);
    }

    @Override
    public void onPatternCleared() {
    }

    @Override
    public void onPatternDetected(List<LockPatternView.Cell> pattern) {
     verifyPattern(pattern);
    }

    @Override
    public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {
    }
  };

  /**
   * Clears the drawn pattern after a wrong attempt; patternListener.onPatternStart cancels it if
   * drawing resumes first.
   */
  private final Runnable clearPatternTask = new Runnable() {
    @Override
    public void run() {
      patternLockView.clearPattern();
      patternListener.onPatternCleared();
    }
  };

  /**
   * Most recent pattern check; each detected pattern starts a new task in its place.
   */
  PasscodeCheckTask<Void, Void, Object> passcodeTask;
}
