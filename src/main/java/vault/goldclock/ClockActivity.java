/*
 * Runs a clock face that doubles as a passcode lock: the user drags the hour and minute hands, the
 * four digit images that follow them form a four-digit code, and the center button records,
 * confirms or checks that code against passcodes kept in default shared preferences. Hand motion
 * is driven by a self-repeating loop. A StateUpdater runnable posted on the dial performs one
 * ClockRequest, the resulting hour-hand animation ends, and its listener posts the updater again,
 * so touch and button handlers steer the clock only by choosing the next request. The same dial
 * sets a daily alarm through AlarmManager when the alarm switch is on. Repeated wrong codes start
 * a timed lockout whose end time is persisted so it resumes after a restart, and optional
 * fingerprint unlock wraps an AndroidKeyStore AES key in a cipher for FingerprintAuthHandler.
 */
package vault.goldclock;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.hardware.fingerprint.FingerprintManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.angles.HandAngles;
import com.receiver.AlarmReceiver;

import bellatro.lockapps.AppDialogs;
import bellatro.lockapps.AppUtils;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

public class ClockActivity extends AppCompatActivity {
    /**
     * Set to the most recently created activity in onCreate and returned by getInstance; nothing
     * here clears it, so it still points at this object after finish.
     */
    public static ClockActivity instance;

    /**
     * Preference keys shared with other screens. Checking the alarm switch sets both
     * disableAlarmTemporaryKey and externalAlarmKey to true, and unchecking sets both to false;
     * onCreate turns disableAlarmTemporaryKey into trigger_alarm = 1.
     */
    public static String disableAlarmTemporaryKey = "disable_alarm_temporary";
    public static String externalAlarmKey = "external_alarm";
    public static String fakePasscodeKey = "fake_passcode";
    public static String fakePasscodeEnableKey = "fake_passcode_enable";
    public static String fakePasscodeCounterKey = "fake_passcode_counter";
    public static String answerKey = "answer";
    public static String securityKey = "security";
    /**
     * True when the byFake intent extra asks this screen to record a decoy code; saveFakePassword
     * clears it again.
     */
    public boolean byFake;
    public boolean soundEnabled;
    public boolean soundsLoaded;
    public boolean hackerContinue;
    /**
     * True when an existing real code is to be checked; onCreate clears it in change mode and
     * before the welcome flag is set, where codes are recorded instead.
     */
    public boolean lockMode;
    public boolean draggingHourHand;
    public boolean byIntro;
    public boolean alarmAm;
    public boolean alarmMode;
    /**
     * Gate for the redraw loop: postPendingRequest reposts the StateUpdater only while this is
     * true, so clearing it in onPause lets the loop die out after its current step.
     */
    public boolean updaterActive;
    /**
     * Seconds left in a resumed lockout (resumeCountdown) and a fresh one (hackerCountdown); each
     * timer tick shows the value and then decrements it, and reaching -1 ends the lockout.
     */
    int resumeCountdown;
    int hackerCountdown;
    int alarmHour;
    int alarmMinute;
    int fakePasscodeCounter;
    int soundNumberChange;
    int soundError;
    int soundHackerStart;
    int soundBeep;
    int soundOpenLocker;
    /**
     * 24-hour alarm time worked out in saveAlarm when the current meridiem is not a morning
     * marker.
     */
    int alarmHour24;
    int finishCounter;
    int alarmMinute24;
    /**
     * Ordinal of the ClockRequest that the next postPendingRequest hands to the StateUpdater. It
     * differs from the request the updater already holds, so code can pick one action now and a
     * different one for the step after it.
     */
    int pendingRequest;
    public Dialog resetDialog;
    public SharedPreferences prefs;
    public SharedPreferences.Editor editor;
    public StateUpdater stateUpdater;
    FingerprintAuthHandler fingerprintHandler;
    TextView dayText;
    TextView dateText;
    TextView hackerCounterText;
    SwitchCompat alarmSwitch;
    ImageButton centerButton;
    ImageView clockBase;
    ImageView minuteHand;
    ImageView secondHand;
    ImageView hour0View;
    ImageView hour1View;
    ImageView minute0View;
    ImageView minute1View;
    ImageView alarmHand;
    Dialog hackerDialog;
    View hackerDialogView;
    /**
     * Alarm hand position while dragging, in the same 0 to 59 dial units as alarmValue; it only
     * becomes alarmValue on touch up.
     */
    private float alarmMovingValue;
    public Vibrator vibrator;
    public Intent alarmIntent;
    String amPm;
    /**
     * Drag geometry in degrees clockwise from twelve: where the finger went down, where the
     * grabbed hand was at that moment, and where the hand now should be.
     */
    public float touchStartAngle;
    public float handStartAngle;
    public float currentAngle;
    boolean welcomeDone;
    boolean changeMode;
    boolean alarmTemporarilyDisabled;
    boolean securityExists;
    Drawable[] digitDrawables;
    /**
     * zeroTime is the 00:00:00 target of the reset animation, displayedTime what the hands show
     * now, currentTime the wall clock, and editTime the time being dragged; each is created lazily
     * by its getter.
     */
    private ClockTime zeroTime;
    private ClockTime displayedTime;
    private ClockTime currentTime;
    private ClockTime editTime;
    private FingerprintManager fingerprintManager;
    private KeyguardManager keyguardManager;
    private KeyStore keyStore;
    private KeyGenerator keyGenerator;
    private Cipher cipher;
    private FingerprintManager.CryptoObject cryptoObject;
    /**
     * Committed alarm hand position in dial units 0 to 59. setAlarmValue reads every 5 units as an
     * hour and each unit inside as 12 minutes, and saveAlarm stores it as value_alarm.
     */
    private float alarmValue;
    SoundPool soundPool;
    float volume;
    String realPasscode;
    String fakePasscode;
    /**
     * Code strings rebuilt by updateDigits from the four shown digits, e.g. digits 1, 5, 0, 7 give
     * "1507". firstEntry stops following the dial once firstEntered is set, and secondEntry once
     * confirmEntered is set; that is how a first code and its confirmation are held while the
     * hands are zeroed.
     */
    public String firstEntry;
    public String secondEntry;
    public String enteredCode;
    public boolean changingPassword = false;
    boolean firstEntered = false;
    boolean confirmEntered = false;
    /**
     * hour12Map sends 1..11 to 13..23 and 12 to 0, used to turn an afternoon alarm hour into
     * 24-hour form; hour24Map sends 13..24 back to 1..12.
     */
    public HashMap<Integer, Integer> hour12Map = new HashMap<>();
    public HashMap<Integer, Integer> hour24Map = new HashMap<>();
    /**
     * Keyed by lockout count 1 to 15; startHackerProtection caps the count at 15 before looking it
     * up.
     */
    public HashMap<Integer, Integer> hackerDelays = new HashMap<>();
    public boolean fakePasscodeEnabled = false;
    public boolean alarmHandActive = false;
    public boolean alarmMoving = false;
    public boolean userTouched = false;
    public boolean userDragged = false;
    public boolean alarmScheduleEnabled = true;
    public boolean keepCurrentTime = false;
    /**
     * Lets the setup block of showSetupHint run only once; that block clears it at its end.
     */
    public boolean setupPending = true;
    public boolean pendingReset = false;
    public boolean verifyOldPassword = false;
    public boolean timeEditing = false;
    int oldPasswordAttempts = 0;
    int hackerCounter = 0;
    /**
     * showSetupHint sets this to -1 or 0; the StateUpdater shows live time instead of the edit
     * time while it equals 2.
     */
    int setupStep = 0;
    int counterOffset = 0;
    int hourScale = 1;
    int minuteScale = 1;
    int hackerState = 0;
    int wrongAttempts = 0;
    /**
     * Guard so AlarmTriggerTask clicks the alarm switch at most once per activity.
     */
    int alarmTriggered = 0;
    /**
     * Digits currently drawn; starting at -1 makes the first updateDigits call draw all four
     * images.
     */
    int digitHour0 = -1;
    int digitHour1 = -1;
    int digitMinute0 = -1;
    int digitMinute1 = -1;
    public AlarmManager alarmManager = null;
    public PendingIntent alarmPendingIntent = null;
    public final AlarmTriggerTask alarmTriggerTask = new AlarmTriggerTask();
    public final EntryCountdownTask countdownTask = new EntryCountdownTask();
    /**
     * Timer of the running countdown, kept so onDestroy can cancel it; each new countdown replaces
     * the reference.
     */
    Timer hackerTimer;
    /**
     * Dial pivot in pixels, computed lazily from view sizes; -1 means not measured yet.
     */
    public float centerX = -1.0F;
    public float centerY = -1.0F;
    /**
     * Attached to the hour-hand and alarm-hand animations; its end callback reposts the
     * StateUpdater, which is what keeps the redraw loop running.
     */
    private final Animation.AnimationListener handAnimationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationEnd(Animation animation) {
            ClockActivity.this.onHandAnimationEnd();
        }

        @Override
        public void onAnimationRepeat(Animation animation) {}

        @Override
        public void onAnimationStart(Animation animation) {}
    };
    /**
     * Indexed by digit value, so digitResources[7] is the image for 7; getDigitDrawables loads
     * them in this order.
     */
    final int[] digitResources = {R.drawable.num_zero_gold, R.drawable.num_one_gold,
            R.drawable.num_two_gold, R.drawable.num_three_gold,
            R.drawable.num_four_gold, R.drawable.num_five_gold,
            R.drawable.num_six_gold, R.drawable.num_seven_gold,
            R.drawable.num_eight_gold, R.drawable.num_nine_gold};
    /**
     * Turns touches on the dial into requests for the StateUpdater. Down picks a hand within 15
     * degrees of the finger, move updates editTime or alarmMovingValue, and up commits the value
     * and asks for a snap or release. Every event sets userTouched and userDragged, which allow
     * the tick sound when digits change; the center button clears them.
     */
    public final View.OnTouchListener clockTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            boolean handled = false;
            ClockActivity.this.userTouched = true;
            ClockActivity.this.userDragged = true;
            // Normal mode: with timeEditing the dial edits the code time, otherwise it moves the
            // alarm hand when that is active.
            if (!ClockActivity.this.alarmMode) {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    ClockActivity.this.findViewById(R.id.clockSecondView).setVisibility(View.INVISIBLE);
                    float touchAngle = ClockActivity.angleFromCenter(event.getX() - ClockActivity.this.getCenterXPos(),
                            event.getY() - ClockActivity.this.getCenterXPos());
                    ClockActivity.this.touchStartAngle = touchAngle;
                    if (ClockActivity.this.timeEditing) {
                        float hourAngle = HandAngles.hourToAngle(ClockActivity.this.getDisplayedTime().hour);
                        float minuteAngle = HandAngles.minuteToAngle(ClockActivity.this.getDisplayedTime().minute);
                        // Angular distance from finger to each hand. The +360 form covers a hand
                        // just past twelve with the finger just before it: hand 5 and finger 355
                        // give min(350, 10) = 10.
                        float hourDistance = Math.min(Math.abs(hourAngle - touchAngle), Math.abs(hourAngle - touchAngle + 360.0F));
                        float minuteDistance = Math.min(Math.abs(minuteAngle - touchAngle), Math.abs(minuteAngle - touchAngle + 360.0F));
                        // The nearer hand wins, but only within 15 degrees; a touch farther from
                        // both returns false and starts no drag.
                        if (hourDistance < minuteDistance) {
                            if (hourDistance > 15.0F) {
                                return handled;
                            }
                            ClockActivity.this.draggingHourHand = true;
                            ClockActivity.this.handStartAngle = hourAngle;
                        } else {
                            if (minuteDistance > 15.0F) {
                                return handled;
                            }
                            ClockActivity.this.draggingHourHand = false;
                            ClockActivity.this.handStartAngle = minuteAngle;
                        }
                        // Dragging works on exact hand positions without the smooth fraction
                        // offset, and editTime starts as a copy of what is shown so the untouched
                        // hand keeps its value.
                        ClockActivity.this.getDisplayedTime().smooth = false;
                        ClockActivity.this.getEditTime().copyFrom(ClockActivity.this.getDisplayedTime());
                        // While this request is current each updater pass redraws the hands from
                        // editTime.
                        ClockActivity.this.setPendingRequest(ClockRequest.RequestCurrentTimeMoving.ordinal());
                        handled = true;
                    } else if (ClockActivity.this.alarmHandActive) {
                        float alarmAngle = HandAngles.minuteToAngle(ClockActivity.this.alarmValue);
                        // Same 15 degree test against the alarm hand; separator blinking stops
                        // while it is dragged.
                        if (!(Math.min(Math.abs(alarmAngle - touchAngle), Math.abs(alarmAngle - touchAngle + 360.0F)) > 15.0F)) {
                            ClockActivity.this.setSeparatorBlink(false);
                            ClockActivity.this.handStartAngle = alarmAngle;
                            ClockActivity.this.alarmMovingValue = ClockActivity.this.alarmValue;
                            ClockActivity.this.setPendingRequest(ClockRequest.RequestCurrentAlarmMoving.ordinal());
                            handled = true;
                        }
                    }
                } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                    ClockActivity.this.findViewById(R.id.clockSecondView).setVisibility(View.INVISIBLE);
                    // The hand follows the finger's change in angle rather than its absolute
                    // angle, so grabbing a hand off its line does not make it jump: hand at 90,
                    // finger down at 100 and now at 130 gives 120.
                    ClockActivity.this.currentAngle = ClockActivity.angleFromCenter(event.getX() - ClockActivity.this.getCenterXPos(),
                            event.getY() - ClockActivity.this.getCenterXPos()) - ClockActivity.this.touchStartAngle + ClockActivity.this.handStartAngle;
                    // Brings the angle into 0 to 360, e.g. -30 becomes 330 and 400 becomes 40.
                    while (ClockActivity.this.currentAngle < 0.0F) {
                        ClockActivity.this.currentAngle += 360.0F;
                    }
                    while (ClockActivity.this.currentAngle >= 360.0F) {
                        ClockActivity.this.currentAngle -= 360.0F;
                    }
                    // Moving only changes editTime or alarmMovingValue; the shown time changes
                    // when the updater redraws from them.
                    if (ClockActivity.this.timeEditing) {
                        if (ClockActivity.this.draggingHourHand) {
                            ClockActivity.this.getEditTime().hour = HandAngles.angleToHour(ClockActivity.this.currentAngle);
                        } else {
                            ClockActivity.this.getEditTime().minute = HandAngles.angleToMinute(ClockActivity.this.currentAngle);
                        }
                    } else if (ClockActivity.this.alarmHandActive) {
                        ClockActivity.this.alarmMovingValue = HandAngles.angleToMinute(ClockActivity.this.currentAngle);
                    }
                    handled = true;
                } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    ClockActivity.this.currentAngle = ClockActivity.angleFromCenter(event.getX() - ClockActivity.this.getCenterXPos(),
                            event.getY() - ClockActivity.this.getCenterXPos()) - ClockActivity.this.touchStartAngle + ClockActivity.this.handStartAngle;
                    while (ClockActivity.this.currentAngle < 0.0F) {
                        ClockActivity.this.currentAngle += 360.0F;
                    }
                    while (ClockActivity.this.currentAngle >= 360.0F) {
                        ClockActivity.this.currentAngle -= 360.0F;
                    }
                    // Touch up writes the final hand value into displayedTime and asks for a snap,
                    // which rounds and wraps editTime and animates to it.
                    if (ClockActivity.this.timeEditing) {
                        if (ClockActivity.this.draggingHourHand) {
                            ClockActivity.this.getDisplayedTime().hour = HandAngles.angleToHour(ClockActivity.this.currentAngle);
                        } else {
                            ClockActivity.this.getDisplayedTime().minute = HandAngles.angleToMinute(ClockActivity.this.currentAngle);
                        }
                        ClockActivity.this.setPendingRequest(ClockRequest.RequestCurrentTimeTouchUp.ordinal());
                    } else if (ClockActivity.this.alarmHandActive) {
                        // The alarm value is committed here; the release request then rounds it,
                        // draws the hand there and saves the alarm, and blinking resumes.
                        ClockActivity.this.alarmValue = HandAngles.angleToMinute(ClockActivity.this.currentAngle);
                        ClockActivity.this.setPendingRequest(ClockRequest.RequestCurrentAlarmTouchUp.ordinal());
                        ClockActivity.this.setSeparatorBlink(true);
                    }
                    handled = true;
                }
            } else {
                // Alarm mode: code editing is switched off and the alarm hand forced active, so of
                // the branches below only the alarm-hand ones can act; the rest mirrors the
                // normal-mode handling above.
                ClockActivity.this.timeEditing = false;
                ClockActivity.this.alarmHandActive = true;
                ClockActivity.this.findViewById(R.id.clockSecondView).setVisibility(View.INVISIBLE);
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    float touchAngle = ClockActivity.angleFromCenter(event.getX() - ClockActivity.this.getCenterXPos(),
                            event.getY() - ClockActivity.this.getCenterXPos());
                    ClockActivity.this.touchStartAngle = touchAngle;
                    if (ClockActivity.this.timeEditing) {
                        float hourAngle = HandAngles.hourToAngle(ClockActivity.this.getDisplayedTime().hour);
                        float minuteAngle = HandAngles.minuteToAngle(ClockActivity.this.getDisplayedTime().minute);
                        float hourDistance = Math.min(Math.abs(hourAngle - touchAngle), Math.abs(hourAngle - touchAngle + 360.0F));
                        float minuteDistance = Math.min(Math.abs(minuteAngle - touchAngle), Math.abs(minuteAngle - touchAngle + 360.0F));
                        if (hourDistance < minuteDistance) {
                            if (hourDistance > 15.0F) {
                                return handled;
                            }
                            ClockActivity.this.draggingHourHand = true;
                            ClockActivity.this.handStartAngle = hourAngle;
                        } else {
                            if (minuteDistance > 15.0F) {
                                return handled;
                            }
                            ClockActivity.this.draggingHourHand = false;
                            ClockActivity.this.handStartAngle = minuteAngle;
                        }
                        ClockActivity.this.getDisplayedTime().smooth = false;
                        ClockActivity.this.getEditTime().copyFrom(ClockActivity.this.getDisplayedTime());
                        ClockActivity.this.setPendingRequest(ClockRequest.RequestCurrentTimeMoving.ordinal());
                        handled = true;
                    } else if (ClockActivity.this.alarmHandActive) {
                        float alarmAngle = HandAngles.minuteToAngle(ClockActivity.this.alarmValue);
                        if (!(Math.min(Math.abs(alarmAngle - touchAngle), Math.abs(alarmAngle - touchAngle + 360.0F)) > 15.0F)) {
                            ClockActivity.this.setSeparatorBlink(false);
                            ClockActivity.this.handStartAngle = alarmAngle;
                            ClockActivity.this.alarmMovingValue = ClockActivity.this.alarmValue;
                            ClockActivity.this.setPendingRequest(ClockRequest.RequestCurrentAlarmMoving.ordinal());
                            handled = true;
                        }
                    }
                } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                    ClockActivity.this.currentAngle = ClockActivity.angleFromCenter(event.getX() - ClockActivity.this.getCenterXPos(),
                            event.getY() - ClockActivity.this.getCenterXPos()) - ClockActivity.this.touchStartAngle + ClockActivity.this.handStartAngle;
                    while (ClockActivity.this.currentAngle < 0.0F) {
                        ClockActivity.this.currentAngle += 360.0F;
                    }
                    while (ClockActivity.this.currentAngle >= 360.0F) {
                        ClockActivity.this.currentAngle -= 360.0F;
                    }
                    if (ClockActivity.this.timeEditing) {
                        if (ClockActivity.this.draggingHourHand) {
                            ClockActivity.this.getEditTime().hour = HandAngles.angleToHour(ClockActivity.this.currentAngle);
                        } else {
                            ClockActivity.this.getEditTime().minute = HandAngles.angleToMinute(ClockActivity.this.currentAngle);
                        }
                    } else if (ClockActivity.this.alarmHandActive) {
                        ClockActivity.this.alarmMovingValue = HandAngles.angleToMinute(ClockActivity.this.currentAngle);
                    }
                    handled = true;
                } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    ClockActivity.this.currentAngle = ClockActivity.angleFromCenter(event.getX() - ClockActivity.this.getCenterXPos(),
                            event.getY() - ClockActivity.this.getCenterXPos()) - ClockActivity.this.touchStartAngle + ClockActivity.this.handStartAngle;
                    while (ClockActivity.this.currentAngle < 0.0F) {
                        ClockActivity.this.currentAngle += 360.0F;
                    }
                    while (ClockActivity.this.currentAngle >= 360.0F) {
                        ClockActivity.this.currentAngle -= 360.0F;
                    }
                    if (ClockActivity.this.timeEditing) {
                        if (ClockActivity.this.draggingHourHand) {
                            ClockActivity.this.getDisplayedTime().hour = HandAngles.angleToHour(ClockActivity.this.currentAngle);
                        } else {
                            ClockActivity.this.getDisplayedTime().minute = HandAngles.angleToMinute(ClockActivity.this.currentAngle);
                        }
                        ClockActivity.this.setPendingRequest(ClockRequest.RequestCurrentTimeTouchUp.ordinal());
                    } else if (ClockActivity.this.alarmHandActive) {
                        ClockActivity.this.alarmValue = HandAngles.angleToMinute(ClockActivity.this.currentAngle);
                        ClockActivity.this.setPendingRequest(ClockRequest.RequestCurrentAlarmTouchUp.ordinal());
                        ClockActivity.this.setSeparatorBlink(true);
                    }
                    handled = true;
                }
            }
            return handled;
        }
    };

    public static ClockActivity getInstance() {
        return instance;
    }

    /**
     * Shows either the alarm hand or the second hand per alarmHandActive, on the UI thread. With
     * the alarm hand it queues a touch-up request, so the next updater pass runs releaseAlarm,
     * which draws the hand at alarmValue and saves and reschedules the alarm; otherwise the loop
     * returns to live time.
     */
    private void applyAlarmMode() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (ClockActivity.this.alarmHandActive) {
                    ClockActivity.this.findViewById(R.id.clockBaseView)
                            .setOnTouchListener(ClockActivity.this.clockTouchListener);
                    ClockActivity.this.setSecondHandVisible(false);
                    ClockActivity.this.setAlarmHandVisible(true);
                    ClockActivity.this.alarmMovingValue = ClockActivity.this.alarmValue;
                    ClockActivity.this.setPendingRequest(ClockRequest.RequestCurrentAlarmTouchUp.ordinal());
                } else {
                    ClockActivity.this.findViewById(R.id.clockBaseView)
                            .setOnTouchListener(ClockActivity.this.clockTouchListener);
                    ClockActivity.this.setAlarmHandVisible(false);
                    ClockActivity.this.setSecondHandVisible(true);
                    ClockActivity.this.setPendingRequest(ClockRequest.RequestUpdateTime.ordinal());
                }
            }
        });
    }

    /**
     * hour12 starts at 12, so i = 1 stores 13 and i = 11 stores 23, while i = 12 stores 0.
     */
    private void initTables() {
        int hour24 = 0;
        int hour12 = 12;
        for (int i = 1; i < 13; i++) {
            if (i == 12) {
                hour12Map.put(i, 0);
                hour12 = 0;
            } else {
                hour12++;
                hour12Map.put(i, hour12);
            }
        }
        // hour24 counts up from 0, so 13 maps to 1 and 24 to 12.
        for (int i = 13; i < 25; i++) {
            hour24++;
            hour24Map.put(i, hour24);
        }
        // lockout durations in seconds, doubling with every lockout
        hackerDelays.put(1, 60);
        hackerDelays.put(2, 120);
        hackerDelays.put(3, 240);
        hackerDelays.put(4, 480);
        hackerDelays.put(5, 960);
        hackerDelays.put(6, 1920);
        hackerDelays.put(7, 3840);
        hackerDelays.put(8, 7680);
        hackerDelays.put(9, 15360);
        hackerDelays.put(10, 30720);
        hackerDelays.put(11, 61440);
        hackerDelays.put(12, 122880);
        hackerDelays.put(13, 245760);
        hackerDelays.put(14, 491520);
        // 15 is the last key, which is why startHackerProtection caps its lookup there; 983040
        // seconds is a little over 11 days.
        hackerDelays.put(15, 983040);
    }

    /**
     * Sizes the digit row for the screen on the UI thread. border is floor(short side in inches
     * times 10) pixels, and calculatedSize maps a 640-unit design onto the short side minus two
     * borders (and, in landscape, the status bar). Example: 1080 px wide at 480 dpi gives border
     * floor(22.5) = 22 and size (1080 - 44) / 640 ≈ 1.62, so digits become 50 by 82 px.
     */
    private void layoutClockForScreen() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Status bar height from the platform dimension resource, or 0 when the resource
                // is not found.
                int resourceId = ClockActivity.this.getResources()
                        .getIdentifier("status_bar_height", "dimen", "android");
                int statusBarHeight = resourceId > 0 ? ClockActivity.this.getResources().getDimensionPixelSize(resourceId) : 0;
                DisplayMetrics displayMetrics = ClockActivity.this.getResources().getDisplayMetrics();
                float border = (float) Math.floor((displayMetrics.widthPixels < displayMetrics.heightPixels
                        ? displayMetrics.widthPixels * 1.0F / displayMetrics.densityDpi
                        : displayMetrics.heightPixels * 1.0F / displayMetrics.densityDpi) * 10.0F);
                float calculatedSize = (displayMetrics.widthPixels < displayMetrics.heightPixels
                        ? displayMetrics.widthPixels - border * 2.0F : displayMetrics.heightPixels - border * 2.0F - statusBarHeight) / 640.0F;
                // Uses the same 480 by 900 limit as onCreate's small layout choice; the small case
                // gets a 50-unit top margin instead of 45, and separator widths are raw pixels,
                // not scaled.
                if (displayMetrics.widthPixels <= 480 && displayMetrics.heightPixels <= 900) {
                    float digitWidth = 31.0F * calculatedSize;
                    float digitHeight = 51.0F * calculatedSize;
                    ClockActivity.setViewMargins(ClockActivity.this.findViewById(R.id.clockNumbers), calculatedSize * 50.0F,
                            0.0F, 0.0F, 0.0F);
                    ClockActivity.setViewSize(ClockActivity.this.findViewById(R.id.clockHour0), digitWidth, digitHeight);
                    ClockActivity.setViewSize(ClockActivity.this.findViewById(R.id.clockHour1), digitWidth, digitHeight);
                    ClockActivity.setViewSize(ClockActivity.this.findViewById(R.id.clockSeparator), 22.0F, digitHeight);
                    ClockActivity.setViewSize(ClockActivity.this.findViewById(R.id.clockMinute0), digitWidth, digitHeight);
                    ClockActivity.setViewSize(ClockActivity.this.findViewById(R.id.clockMinute1), digitWidth, digitHeight);
                } else {
                    float digitWidth = 31.0F * calculatedSize;
                    float digitHeightLarge = 51.0F * calculatedSize;
                    ClockActivity.setViewMargins(ClockActivity.this.findViewById(R.id.clockNumbers), calculatedSize * 45.0F,
                            0.0F, 0.0F, 0.0F);
                    ClockActivity.setViewSize(ClockActivity.this.findViewById(R.id.clockHour0), digitWidth, digitHeightLarge);
                    ClockActivity.setViewSize(ClockActivity.this.findViewById(R.id.clockHour1), digitWidth, digitHeightLarge);
                    ClockActivity.setViewSize(ClockActivity.this.findViewById(R.id.clockSeparator), 25.0F, digitHeightLarge);
                    ClockActivity.setViewSize(ClockActivity.this.findViewById(R.id.clockMinute0), digitWidth, digitHeightLarge);
                    ClockActivity.setViewSize(ClockActivity.this.findViewById(R.id.clockMinute1), digitWidth, digitHeightLarge);
                }
                ClockActivity.this.clockBase.setBackgroundResource(R.drawable.clock_final_new);
                ClockActivity.this.findViewById(R.id.clockSeparator)
                        .setBackgroundResource(R.drawable.separator_unx_gold);
            }
        });
    }

    /**
     * One step of the redraw loop: hands pendingRequest to the StateUpdater and posts it 16 ms
     * later on the dial. Hand animation ends and no-change redraws both call this, so the loop
     * ticks about once per frame. It does nothing before the StateUpdater exists or after
     * stopUpdates.
     */
    private void postPendingRequest() {
        if (updaterActive && stateUpdater != null) {
            stateUpdater.setRequest(pendingRequest);
            findViewById(R.id.clockBaseView).postDelayed(stateUpdater, 16L);
        }
    }

    /**
     * Restarts the loop with a live-time request; onResume calls it.
     */
    private void startUpdates() {
        updaterActive = true;
        pendingRequest = ClockRequest.RequestUpdateTime.ordinal();
        postPendingRequest();
    }

    /**
     * Only clears the flag; an updater already posted still runs once, but the step that follows
     * cannot repost it.
     */
    private void stopUpdates() {
        updaterActive = false;
    }

    private ClockTime getDisplayedTime() {
        if (displayedTime == null) {
            displayedTime = new ClockTime();
        }
        return displayedTime;
    }

    private void onHandAnimationEnd() {
        postPendingRequest();
    }

    private ClockTime getCurrentTime() {
        if (currentTime == null) {
            currentTime = new ClockTime();
        }
        return currentTime;
    }

    /**
     * Both branches zero the hands; in lock mode the second hand is also hidden.
     */
    private void resetEntry() {
        if (lockMode) {
            zeroHands();
            setSecondHandVisible(false);
        } else {
            zeroHands();
        }
    }

    /**
     * Angle in degrees of the point (x, y) relative to the clock center, 0 at twelve o'clock.
     */
    public static float angleFromCenter(float x, float y) {
        // Each quadrant takes the atan of the ratio that is positive there plus the quadrant's
        // base angle, with screen y growing downward: (10, -10) gives 45, (10, 10) gives 135,
        // (-10, 10) gives 225 and (-10, -10) gives 315.
        float angle = 0.0F;
        if (x != 0.0F && y != 0.0F) {
            angle = x > 0.0F && y > 0.0F ? (float) Math.toDegrees(Math.atan(y / x)) + 90.0F
                    : x > 0.0F && y < 0.0F ? (float) Math.toDegrees(Math.atan(x / -y))
                    : !(x >= 0.0F) && !(y <= 0.0F) ? (float) Math.toDegrees(Math.atan(-x / y)) + 180.0F
                    : (float) Math.toDegrees(Math.atan(-y / -x)) + 270.0F;
        } else if (x == 0.0F) {
            if (!(y <= 0.0F)) {
                angle = 180.0F;
            }
        } else {
            angle = x >= 0.0F ? 90.0F : 270.0F;
        }
        return angle;
    }

    /**
     * padNumber(7, 2) gives "07"; values with more digits than width are printed in full.
     */
    public static String padNumber(int value, int width) {
        return String.format("%0" + width + "d", Integer.valueOf(value));
    }

    /**
     * Rotates the three hands from previous to time. Target angles come from HandAngles; in smooth
     * mode the minute hand also advances by the seconds and the hour hand by the minutes. Every
     * angle carries the same +90 offset, so the inline start angles below and the HandAngles
     * targets must keep it in step.
     */
    private void animateHands(ClockTime time, ClockTime previous) {
        if (time != null) {
            float secondAngle = HandAngles.secondToAngle(time.second) + 90.0F;
            float minuteAngle = HandAngles.minuteToAngle(time.minute) + 90.0F;
            float hourAngle = HandAngles.hourToAngle(time.hour) + 90.0F;
            if (time.smooth) {
                minuteAngle = HandAngles.minuteAndSecondToAngle(time.minute, time.second) + 90.0F;
                hourAngle = HandAngles.hourAndMinuteToAngle(time.hour, time.minute) + 90.0F;
            }
            int duration;
            float fromHour;
            float fromMinute;
            float fromSecond;
            // Start angles are computed inline at 6 degrees per minute or second and 30 per hour:
            // a smooth previous of 3:20 puts the hour hand at 90 + 90 + 10 = 190. With no
            // differing previous the animations have zero length, so the hands simply jump.
            if (previous != null && !previous.isSameAs(time)) {
                fromSecond = previous.second * 6.0F + 90.0F;
                fromMinute = previous.minute * 6.0F + 90.0F;
                fromHour = previous.hour * 5.0F * 6.0F + 90.0F;
                if (previous.smooth) {
                    fromMinute += previous.second / 60.0F * 6.0F;
                    fromHour += previous.minute / 60.0F * 5.0F * 6.0F;
                }
                duration = 300;
            } else {
                duration = 0;
                fromHour = hourAngle;
                fromMinute = minuteAngle;
                fromSecond = secondAngle;
            }
            Animation secondAnimation = makeShortestRotation(fromSecond, secondAngle, getCenterXPos(), getCenterYPos(), duration);
            Animation minuteAnimation = makeShortestRotation(fromMinute, minuteAngle, getCenterXPos(), getCenterYPos(), duration);
            Animation hourAnimation = makeShortestRotation(fromHour, hourAngle, getCenterXPos(), getCenterYPos(), duration);
            // Only the hour animation carries the loop listener, so exactly one loop step follows
            // each redraw.
            hourAnimation.setAnimationListener(handAnimationListener);
            View secondView = findViewById(R.id.clockSecondView);
            // While a code is being edited the second hand is removed entirely instead of
            // animated.
            if (!timeEditing) {
                secondView.setVisibility(View.VISIBLE);
                secondView.startAnimation(secondAnimation);
            } else {
                secondView.setVisibility(View.GONE);
            }
            findViewById(R.id.clockMinuteView).startAnimation(minuteAnimation);
            findViewById(R.id.clockHourView).startAnimation(hourAnimation);
        }
    }

    /**
     * Every version branch ends in setViewVisibleLegacy.
     */
    private void setViewVisible(boolean visible, View view) {
        if (Build.VERSION.SDK_INT < 11) {
            setViewVisibleLegacy(visible, view);
        } else if (Build.VERSION.SDK_INT < 11) {
            setViewVisibleV11(visible, view);
        } else {
            setViewVisibleModern(visible, view);
        }
    }

    /**
     * Enters code editing and queues the zero animation. The updater's current request is set to
     * zero in both branches; with keepCurrentTime the pending request is live time, so after one
     * zero pass the loop goes back to the clock, otherwise it keeps requesting zero and the hands
     * rest at 00:00.
     */
    private void zeroHands() {
        if (keepCurrentTime) {
            timeEditing = true;
            clockBase.setOnTouchListener(clockTouchListener);
            setSeparatorBlink(false);
            setSecondHandVisible(false);
            setPendingRequest(ClockRequest.RequestUpdateTime.ordinal());
            stateUpdater.setRequest(ClockRequest.RequestZeroTimeAnimation.ordinal());
        } else {
            timeEditing = true;
            clockBase.setOnTouchListener(clockTouchListener);
            setSeparatorBlink(false);
            setSecondHandVisible(false);
            setPendingRequest(ClockRequest.RequestZeroTimeAnimation.ordinal());
            stateUpdater.setRequest(ClockRequest.RequestZeroTimeAnimation.ordinal());
        }
    }

    /**
     * Each sound helper plays its sample once at the ring-derived volume, and only while
     * sound_flag allowed sound at creation.
     */
    private void playChangeSound() {
        if (soundEnabled) {
            soundPool.play(soundNumberChange, volume, volume, 1, 0, 1.0F);
        }
    }

    private void playOpenSound() {
        if (soundEnabled) {
            soundPool.play(soundOpenLocker, volume, volume, 1, 0, 1.0F);
        }
    }

    private void playErrorSound() {
        if (soundEnabled) {
            soundPool.play(soundError, volume, volume, 1, 0, 1.0F);
        }
    }

    private void playHackerSound() {
        if (soundEnabled) {
            soundPool.play(soundHackerStart, volume, volume, 1, 0, 1.0F);
        }
    }

    private void playBeepSound() {
        if (soundEnabled) {
            soundPool.play(soundBeep, volume, volume, 1, 0, 1.0F);
        }
    }

    /**
     * Reached on a correct real code, on fingerprint success and after a changed code from the
     * security path. In decoy setup it saves the stored fake code instead; otherwise it marks
     * security as configured and reopens InitialActivity with value true, clearing activities
     * above it.
     */
    private void finishWithPasswordSet() {
        if (byFake) {
            saveFakePassword(prefs.getString(fakePasscodeKey, "----"));
            finish();
        } else {
            playOpenSound();
            editor.putBoolean(securityKey, true);
            editor.putBoolean("security_exist", true);
            editor.commit();
            Intent intent = new Intent(getApplicationContext(), InitialActivity.class);
            intent.putExtra("value", true);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            overridePendingTransition(R.anim.calc_grow_from_middle,
                    R.anim.calc_shrinktomiddle);
        }
    }

    /**
     * Starts from the equivalent angle 360 lower when the backward way is longer than half a turn:
     * start 440 (hand at 350) and end 95 (hand at 5) give 345 > 15, so the hand turns 80 to 95
     * instead of sweeping back 345 degrees.
     */
    private Animation makeShortestRotation(float startAngle, float endAngle, float pivotX, float pivotY, int duration) {
        return makeRotation(startAngle - endAngle > 360.0F + endAngle - startAngle ? startAngle - 360.0F : startAngle, endAngle, pivotX, pivotY, duration);
    }

    /**
     * Moves the alarm hand to value and shows the alarm time in the digits. previous >= 0 animates
     * from it; -1 jumps, or, when the value is unchanged, just continues the loop. Value 37 gives
     * hour floor(37 / 5) = 7 and minute 2 * 12 = 24, shown as 07:24; isAm is forced so
     * setClockNumbers adds no 12.
     */
    private void setAlarmValue(float value, float previous) {
        if (previous >= 0.0F) {
            animateAlarmHand(value, previous);
            this.alarmValue = value;
        } else if (this.alarmValue == value) {
            onHandAnimationEnd();
        } else {
            animateAlarmHand(value, -1.0F);
            this.alarmValue = value;
        }
        float rounded = Math.round(value);
        getEditTime().isAm = true;
        getEditTime().hour = (float) Math.floor(rounded / 5.0F);
        getEditTime().minute = rounded % 5.0F * 12.0F;
        setClockNumbers(getEditTime());
    }

    /**
     * Sizes are truncated to whole pixels.
     */
    private static void setViewSize(View view, float width, float height) {
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        layoutParams.width = (int) width;
        layoutParams.height = (int) height;
        view.setLayoutParams(layoutParams);
    }

    /**
     * Needs the view's layout params to be margin params; any other kind makes the cast throw
     * ClassCastException.
     */
    private static void setViewMargins(View view, float top, float left, float bottom, float right) {
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        layoutParams.topMargin = (int) top;
        layoutParams.leftMargin = (int) left;
        layoutParams.bottomMargin = (int) bottom;
        layoutParams.rightMargin = (int) right;
        view.setLayoutParams(layoutParams);
    }

    private void animateHandsV11(ClockTime time, ClockTime previous) {
        animateHands(time, previous);
    }

    /**
     * The fill-after rotation is cleared before hiding, so no animation stays attached to a hand
     * that is gone.
     */
    private void setViewVisibleLegacy(boolean visible, View view) {
        if (visible) {
            view.setVisibility(View.VISIBLE);
        } else {
            view.clearAnimation();
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Pivot is in pixels of the animated view; fillAfter keeps the hand at its end angle once the
     * animation finishes, which is what holds the hands still between loop steps.
     */
    private Animation makeRotation(float fromDegrees, float toDegrees, float pivotX, float pivotY, int duration) {
        Animation animation = new RotateAnimation(fromDegrees, toDegrees, pivotX, pivotY);
        animation.setFillAfter(true);
        animation.setDuration(duration);
        return animation;
    }

    /**
     * Every version branch ends in animateAlarmHandLegacy.
     */
    private void animateAlarmHand(float value, float previous) {
        if (Build.VERSION.SDK_INT < 11) {
            animateAlarmHandLegacy(value, previous);
        } else if (Build.VERSION.SDK_INT < 12) {
            animateAlarmHandV11(value, previous);
        } else {
            animateAlarmHandModern(value, previous);
        }
    }

    private void animateHandsModern(ClockTime time, ClockTime previous) {
        animateHands(time, previous);
    }

    private void setViewVisibleV11(boolean visible, View view) {
        setViewVisibleLegacy(visible, view);
    }

    /**
     * Same +90 offset and 300 ms length as animateHands; previous -1 gives a zero-length jump.
     * Nothing is started while the alarm view is INVISIBLE.
     */
    private void animateAlarmHandLegacy(float value, float previous) {
        float toAngle = HandAngles.minuteToAngle(value) + 90.0F;
        int duration = 0;
        float fromAngle;
        if (previous >= 0.0F) {
            fromAngle = 90.0F + HandAngles.minuteToAngle(previous);
            duration = 300;
        } else {
            fromAngle = toAngle;
        }
        Animation animation = makeShortestRotation(fromAngle, toAngle, getCenterXPos(), getCenterYPos(), duration);
        animation.setAnimationListener(handAnimationListener);
        View alarmView = findViewById(R.id.clockAlarmView);
        if (alarmView.getVisibility() != View.INVISIBLE) {
            alarmView.startAnimation(animation);
        }
    }

    /**
     * Hands are animated first, then the digits updated from the same time, which also refreshes
     * the code strings.
     */
    private void showTime(ClockTime time, ClockTime previous) {
        if (time != null) {
            if (Build.VERSION.SDK_INT < 11) {
                animateHands(time, previous);
            } else if (Build.VERSION.SDK_INT < 12) {
                animateHandsV11(time, previous);
            } else {
                animateHandsModern(time, previous);
            }
            setClockNumbers(time);
        }
    }

    private void setAlarmHandVisible(boolean visible) {
        setViewVisible(visible, findViewById(R.id.clockAlarmView));
    }

    private void setViewVisibleModern(boolean visible, View view) {
        setViewVisibleLegacy(visible, view);
    }

    private void animateAlarmHandV11(float value, float previous) {
        animateAlarmHandLegacy(value, previous);
    }

    /**
     * Entry point for hand redraws. Without a previous it jumps to time unless that is already
     * shown; with one it animates unless shown, target and previous all match. When nothing
     * changes no animation will end, so it calls onHandAnimationEnd itself to keep the loop going.
     * displayedTime takes the new value after the animation starts.
     */
    private void updateTime(ClockTime time, ClockTime previous) {
        if (time != null) {
            if (previous == null) {
                if (getDisplayedTime().isSameAs(time)) {
                    onHandAnimationEnd();
                } else {
                    showTime(time, null);
                    getDisplayedTime().copyFrom(time);
                }
            } else if (getDisplayedTime().isSameAs(time) && time.isSameAs(previous)) {
                onHandAnimationEnd();
            } else {
                showTime(time, previous);
                getDisplayedTime().copyFrom(time);
            }
        }
    }

    private void setSecondHandVisible(boolean visible) {
        setViewVisible(visible, findViewById(R.id.clockSecondView));
    }

    private void animateAlarmHandModern(float value, float previous) {
        animateAlarmHandLegacy(value, previous);
    }

    /**
     * Every version branch ends in blinkSeparator.
     */
    private void setSeparatorBlink(boolean blink) {
        if (Build.VERSION.SDK_INT < 11) {
            blinkSeparator(blink);
        } else if (Build.VERSION.SDK_INT < 11) {
            blinkSeparatorV11(blink);
        } else {
            blinkSeparatorModern(blink);
        }
    }

    /**
     * Fades 1 to 0 over 400 ms and back, an 800 ms cycle that runs until cleared.
     */
    private void blinkSeparator(boolean blink) {
        ImageView separator = (ImageView) findViewById(R.id.clockSeparator);
        if (blink) {
            Animation animation = new AlphaAnimation(1.0F, 0.0F);
            animation.setRepeatMode(Animation.REVERSE);
            animation.setRepeatCount(Animation.INFINITE);
            animation.setDuration(400L);
            separator.startAnimation(animation);
        } else {
            separator.clearAnimation();
        }
    }

    /**
     * Unlock path for a matching decoy code: creates the decoy folders through AppDialogs and
     * opens InitialActivity with fromFake and fromView set; in decoy setup it saves the stored
     * fake code instead.
     */
    public void openFakeLock() {
        if (byFake) {
            saveFakePassword(prefs.getString(fakePasscodeKey, "----"));
            finish();
        } else {
            playOpenSound();
            AppDialogs.createFVaultFolders(this);
            Intent intent = new Intent(getApplicationContext(), InitialActivity.class);
            intent.putExtra("fromFake", true);
            intent.putExtra("fromView", true);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            overridePendingTransition(R.anim.calc_grow_from_middle,
                    R.anim.calc_shrinktomiddle);
        }
    }

    /**
     * Generates an AES key under the "example_key" alias in AndroidKeyStore, limited to CBC with
     * PKCS7 padding and usable only after user authentication. Key store and generator lookup
     * failures are rethrown as RuntimeException, which onCreate catches to skip fingerprint setup.
     */
    protected void createFingerprintKey() {
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
        } catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException e) {
            throw new RuntimeException(e);
        }
        try {
            keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
            throw new RuntimeException("Failed to get KeyGenerator instance", e);
        }
        try {
            keyGenerator.init(new KeyGenParameterSpec.Builder("example_key", KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT).setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setUserAuthenticationRequired(true).setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7).build());
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        }
        keyGenerator.generateKey();
    }

    /**
     * Reloads the key store, fetches the key by the same alias and initialises an encrypting
     * cipher with it; any failure in that part shows a toast and returns false, so onCreate builds
     * no CryptoObject.
     */
    public boolean initCipher() {
        try {
            cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            throw new RuntimeException("Failed to get Cipher", e);
        }
        boolean initialized;
        try {
            keyStore.load(null);
            SecretKey key = (SecretKey) keyStore.getKey("example_key", null);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            initialized = true;
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "Faile to init cifer", Toast.LENGTH_SHORT).show();
            initialized = false;
        }
        return initialized;
    }

    /**
     * performClick toggles the switch and runs its unchecked listener path, and setChecked(false)
     * then leaves it off. When called from that listener the switch is already off, so nothing
     * repeats.
     */
    public void resetAlarmSwitch() {
        if (alarmSwitch != null && alarmSwitch.isChecked()) {
            alarmSwitch.performClick();
            alarmSwitch.setChecked(false);
        }
    }

    /**
     * Returns the loop to live time, leaves code editing, zeroes wrongAttempts and restarts the
     * lock-mode separator blink. If trigger_alarm is 1 it re-enters alarm mode with the saved
     * value_alarm. Called from onResume, which restores wrongAttempts afterwards, after a lockout
     * starts and when the reset dialog is cancelled.
     */
    public void reloadPrefsState() {
        if (stateUpdater != null) {
            stateUpdater.setRequest(ClockRequest.RequestUpdateTime.ordinal());
        }
        setPendingRequest(ClockRequest.RequestUpdateTime.ordinal());
        timeEditing = false;
        wrongAttempts = 0;
        startSeparatorBlink();
        if (prefs.getInt("trigger_alarm", 0) == 1) {
            alarmSwitch = (SwitchCompat) findViewById(R.id.alarmClick);
            alarmSwitch.setEnabled(true);
            alarmValue = prefs.getFloat("value_alarm", 0.0F);
            alarmMovingValue = alarmValue;
            timeEditing = false;
            alarmMode = true;
            alarmHandActive = true;
            applyAlarmMode();
            alarmScheduleEnabled = true;
        }
    }

    /**
     * Only lock mode blinks; the same 800 ms fade cycle as blinkSeparator.
     */
    public void startSeparatorBlink() {
        if (lockMode) {
            ImageView separator = (ImageView) findViewById(R.id.clockSeparator);
            Animation animation = new AlphaAnimation(1.0F, 0.0F);
            animation.setRepeatMode(Animation.REVERSE);
            animation.setRepeatCount(Animation.INFINITE);
            animation.setDuration(400L);
            separator.startAnimation(animation);
        }
    }

    /**
     * Reads the alarm time from editTime, which setAlarmValue filled, and one second later
     * schedules it and stores value_alarm with as_alarm true. The meridiem is taken from the
     * current moment with the "a" pattern: any text other than the listed morning markers counts
     * as afternoon, so hour 0 becomes 12 and 1 to 11 go through hour12Map, e.g. 3 becomes 15.
     */
    public void saveAlarm() {
        alarmAm = getEditTime().isAm;
        alarmHour = (int) getEditTime().hour;
        alarmMinute = (int) getEditTime().minute;
        Calendar calendar = Calendar.getInstance();
        amPm = new SimpleDateFormat("a").format(calendar.getTime());
        if (String.valueOf(alarmHour).length() == 1) {
            padNumber(alarmHour, 2);
        }
        if (String.valueOf(alarmMinute).length() == 1) {
            padNumber(alarmMinute, 2);
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!ClockActivity.this.amPm.equals("AM") && !ClockActivity.this.amPm.equals("am")
                        && !ClockActivity.this.amPm.equals(".am") && !ClockActivity.this.amPm.equals("a.m.")
                        && !ClockActivity.this.amPm.equals("a.m")) {
                    if (ClockActivity.this.alarmHour == 0) {
                        ClockActivity.this.alarmHour24 = 12;
                        ClockActivity.this.alarmMinute24 = ClockActivity.this.alarmMinute;
                    } else {
                        ClockActivity.this.alarmHour24 = ClockActivity.this.hour12Map.get(ClockActivity.this.alarmHour).intValue();
                        ClockActivity.this.alarmMinute24 = ClockActivity.this.alarmMinute;
                    }
                    ClockActivity.this.scheduleAlarm(ClockActivity.this.alarmHour24, ClockActivity.this.alarmMinute24);
                } else {
                    ClockActivity.this.scheduleAlarm(ClockActivity.this.alarmHour, ClockActivity.this.alarmMinute);
                }
                ClockActivity.this.editor.putFloat("value_alarm", ClockActivity.this.alarmValue);
                ClockActivity.this.editor.putBoolean("as_alarm", true);
                ClockActivity.this.editor.commit();
            }
        }, 1000L);
    }

    /**
     * Only before the welcome flag: the hint slides 100 px right and 40 px down three times
     * (repeat count 2, 1 s each), then is hidden at 3 s.
     */
    public void showFingerHint() {
        if (!welcomeDone) {
            final ImageView finger = (ImageView) findViewById(R.id.finger);
            finger.setVisibility(View.VISIBLE);
            TranslateAnimation animation = new TranslateAnimation(0.0F, 100.0F, 0.0F, 40.0F);
            animation.setDuration(1000L);
            animation.setRepeatCount(2);
            animation.setRepeatMode(Animation.RESTART);
            finger.startAnimation(animation);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    finger.setVisibility(View.GONE);
                }
            }, 3000L);
        }
    }

    /**
     * Hands the confirmed new code to SecurityQuestionsActivity as the "password" extra with
     * confirm false, then finishes.
     */
    public void openSecurityQuestions() {
        Intent intent = new Intent(getApplicationContext(), SecurityQuestionsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("confirm", false);
        intent.putExtra("password", secondEntry);
        startActivity(intent);
        overridePendingTransition(R.anim.calc_grow_from_middle,
                R.anim.calc_shrinktomiddle);
        finish();
    }

    /**
     * Queues the zero animation as both pending and current request and enters editing. The
     * digits, and so the code strings, only change when the posted updater runs after the click
     * handler returns, which is why handlers can still compare the entered code after calling
     * this.
     */
    public void clearEntry() {
        setPendingRequest(ClockRequest.RequestZeroTimeAnimation.ordinal());
        stateUpdater.setRequest(ClockRequest.RequestZeroTimeAnimation.ordinal());
        setSecondHandVisible(false);
        timeEditing = true;
        resetEntry();
    }

    /**
     * Disables the switch and center button, bumps the persisted lockout count under
     * hacker7_counter and looks up its delay, capped at entry 15: the third lockout waits 240 s.
     */
    public void startHackerProtection() {
        alarmSwitch.setEnabled(false);
        centerButton.setEnabled(false);
        hackerCounterText.setVisibility(View.VISIBLE);
        hackerCounter++;
        editor.putInt("hacker7_counter", hackerCounter);
        editor.commit();
        int lockouts = prefs.getInt("hacker7_counter", 1);
        int delay = hackerDelays.get(Math.min(lockouts, 15)).intValue();
        showHackerDialog(delay);
        startHackerCountdown(delay);
    }

    public void enableChangePassword() {
        changingPassword = true;
    }

    /**
     * Rebuilds the same broadcast PendingIntent as scheduleAlarm (AlarmReceiver, action ON,
     * request code 0) so AlarmManager matches and cancels it; alarmManager must already be set, as
     * onCreate does.
     */
    public void cancelAlarm() {
        alarmIntent = new Intent(this, AlarmReceiver.class);
        alarmIntent.setAction("ON");
        alarmPendingIntent = PendingIntent.getBroadcast(this, 0, alarmIntent, 0);
        alarmManager.cancel(alarmPendingIntent);
    }

    /**
     * With keepCurrentTime it only zeroes the hands. Otherwise, on its single run, it picks the
     * prompt: decoy setup (first or later), first password, new password after the security path,
     * or re-entering the old password first, which sets verifyOldPassword with one attempt already
     * counted. It then zeroes the hands, hides alarm and second hands, leaves lock mode and makes
     * the dial editable; byChange in prefs sets setupStep to -1.
     */
    public void showSetupHint() {
        if (keepCurrentTime) {
            animateToZero();
            resetEntry();
        } else if (setupPending) {
            if (byFake) {
                if (fakePasscodeCounter == 0) {
                    Toast.makeText(getApplicationContext(), "Please set your fake password for Decoy Locker", Toast.LENGTH_LONG).show();
                    firstEntered = false;
                    confirmEntered = false;
                }
                if (fakePasscodeCounter > 0) {
                    Toast.makeText(getApplicationContext(), "Please set your new fake password", Toast.LENGTH_LONG).show();
                }
            } else if (!welcomeDone) {
                Toast.makeText(getApplicationContext(), "Please set your password", Toast.LENGTH_LONG).show();
            } else if (welcomeDone) {
                if (getIntent().getBooleanExtra("FromSecurityWay", false)) {
                    verifyOldPassword = false;
                    Toast.makeText(getApplicationContext(), "Please set your new password", Toast.LENGTH_LONG).show();
                    firstEntered = false;
                    confirmEntered = false;
                } else {
                    verifyOldPassword = true;
                    oldPasswordAttempts = 1;
                    Toast.makeText(getApplicationContext(), "Please repeat your old password and set new Password", Toast.LENGTH_LONG)
                            .show();
                }
            }
            resetEntry();
            alarmHand.setVisibility(View.INVISIBLE);
            findViewById(R.id.clockSecondView).setVisibility(View.INVISIBLE);
            lockMode = false;
            if (prefs.getBoolean("byChange", false)) {
                wrongAttempts = 0;
                setupStep = -1;
            } else {
                setupStep = 0;
            }
            clockBase.setOnTouchListener(clockTouchListener);
            setSeparatorBlink(false);
            setSecondHandVisible(false);
            setupPending = false;
        }
    }

    /**
     * Compares the first signing certificate, as a character string, with AppUtils.getSignature();
     * on a mismatch or a missing package entry it ends the process, otherwise it returns true.
     */
    public boolean verifySignature() {
        boolean valid = false;
        try {
            if (!getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES).signatures[0].toCharsString()
                    .equals(AppUtils.getSignature())) {
                Runtime.getRuntime().exit(0);
                finish();
            } else {
                valid = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Runtime.getRuntime().exit(0);
            finish();
        }
        return valid;
    }

    public Animation createRotation(float fromDegrees, float toDegrees, float pivotX, float pivotY, int duration) {
        return makeRotation(fromDegrees, toDegrees, pivotX, pivotY, duration);
    }

    /**
     * Only records the ordinal; nothing runs until the next postPendingRequest.
     */
    public void setPendingRequest(int pendingRequest) {
        this.pendingRequest = pendingRequest;
    }

    /**
     * Redraws only the digit images that changed, then rebuilds the code from all four digits.
     * Without security configured, and in decoy setup, password change or the security path, the
     * code feeds firstEntry and secondEntry subject to their latches; in plain lock mode it feeds
     * enteredCode.
     */
    void updateDigits(int hour0, int hour1, int minute0, int minute1) {
        int[] changedDigits = new int[4];
        if (hour0 != this.digitHour0) {
            setDigitImage((ImageView) findViewById(R.id.clockHour0), hour0);
            this.digitHour0 = hour0;
            changedDigits[0] = this.digitHour0;
        }
        if (hour1 != this.digitHour1) {
            setDigitImage((ImageView) findViewById(R.id.clockHour1), hour1);
            this.digitHour1 = hour1;
            changedDigits[1] = this.digitHour1;
        }
        if (minute0 != this.digitMinute0) {
            setDigitImage((ImageView) findViewById(R.id.clockMinute0), minute0);
            this.digitMinute0 = minute0;
            changedDigits[2] = this.digitMinute0;
        }
        if (minute1 != this.digitMinute1) {
            setDigitImage((ImageView) findViewById(R.id.clockMinute1), minute1);
            this.digitMinute1 = minute1;
            changedDigits[3] = this.digitMinute1;
        }
        String hour0Text = String.valueOf(hour0);
        String hour1Text = String.valueOf(hour1);
        String minute0Text = String.valueOf(minute0);
        String minute1Text = String.valueOf(minute1);
        if (!prefs.getBoolean(securityKey, false)) {
            if (!firstEntered) {
                firstEntry = hour0Text + hour1Text + minute0Text + minute1Text;
            }
            if (!confirmEntered) {
                secondEntry = hour0Text + hour1Text + minute0Text + minute1Text;
            }
        } else {
            if (byFake) {
                if (!firstEntered) {
                    firstEntry = hour0Text + hour1Text + minute0Text + minute1Text;
                }
                if (!confirmEntered) {
                    secondEntry = hour0Text + hour1Text + minute0Text + minute1Text;
                }
            }
            if (changingPassword) {
                if (!firstEntered) {
                    firstEntry = hour0Text + hour1Text + minute0Text + minute1Text;
                }
                if (!confirmEntered) {
                    secondEntry = hour0Text + hour1Text + minute0Text + minute1Text;
                }
            } else {
                enteredCode = hour0Text + hour1Text + minute0Text + minute1Text;
            }
            if (getIntent().getBooleanExtra("FromSecurityWay", false)) {
                if (!firstEntered) {
                    firstEntry = hour0Text + hour1Text + minute0Text + minute1Text;
                }
                if (!confirmEntered) {
                    secondEntry = hour0Text + hour1Text + minute0Text + minute1Text;
                }
            }
        }
    }

    /**
     * The drawable index is the digit, so digit must be 0 to 9. The tick sound needs a user drag
     * in edit mode; the center button clears the drag flags, so the zero animation after a submit
     * is silent.
     */
    void setDigitImage(ImageView imageView, int digit) {
        imageView.setImageDrawable(getDigitDrawables()[digit]);
        findViewById(R.id.clockSeparator)
                .setBackgroundResource(R.drawable.separator_unx_gold);
        if (userTouched && userDragged && timeEditing) {
            playChangeSound();
        }
    }

    /**
     * Persists the decoy code, enables it, tells FakePasswordActivity's current instance it was
     * saved, and counts how many decoy codes were set so showSetupHint can word its later prompts
     * differently.
     */
    public void saveFakePassword(String password) {
        editor.putString(fakePasscodeKey, password);
        byFake = false;
        editor.putBoolean(fakePasscodeEnableKey, true);
        FakePasswordActivity.getInstance().onFakePasswordSaved();
        Toast.makeText(getApplicationContext(), "Fake password set successfully", Toast.LENGTH_SHORT).show();
        fakePasscodeCounter++;
        editor.putInt(ClockActivity.fakePasscodeCounterKey, fakePasscodeCounter);
        editor.commit();
        AppDialogs.createFVaultFolders(this);
        finish();
    }

    /**
     * Builds 24-hour digits: hour 3 with isAm false gives 15, shown as 1 and 5; a rounded am hour
     * of 12 wraps to 0 and a rounded minute of 60 to 0.
     */
    void setClockNumbers(ClockTime time) {
        int round = Math.round(time.hour);
        int hour = (time.isAm ? 0 : 12) + round;
        if (time.isAm && hour > 11) {
            hour -= 12;
        }
        int minute = Math.round(time.minute);
        if (minute > 59) {
            minute -= 60;
        }
        updateDigits(hour / 10, hour % 10, minute / 10, minute % 10);
    }

    /**
     * Builds and shows the lockout dialog with the seconds to wait; its OK button only dismisses
     * it, and updateHackerDialog rewrites its text every tick.
     */
    public void showHackerDialog(int seconds) {
        hackerDialogView = getLayoutInflater().inflate(R.layout.hacker_protection_enable_dialog_gold, null);
        hackerDialog = new Dialog(this, R.style.CustomDialogTheme);
        if (!hackerDialog.isShowing()) {
            ((TextView) hackerDialogView.findViewById(R.id.text_hacker)).setText(Html.fromHtml(buildWaitMessage(seconds)));
            hackerDialogView.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ClockActivity.this.hackerDialog.dismiss();
                }
            });
            hackerDialog.setContentView(hackerDialogView);
            hackerDialog.setCancelable(true);
            hackerDialog.show();
        }
    }

    /**
     * Runs only while alarmScheduleEnabled. It records trigger_alarm = 1 and sets one RTC_WAKEUP
     * broadcast to AlarmReceiver with action ON and request code 0, the identity cancelAlarm
     * rebuilds.
     */
    public void scheduleAlarm(int hour, int minute) {
        if (alarmScheduleEnabled) {
            editor.putInt("trigger_alarm", 1);
            editor.commit();
            alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, minute);
            alarmIntent = new Intent(this, AlarmReceiver.class);
            alarmIntent.setAction("ON");
            alarmPendingIntent = PendingIntent.getBroadcast(this, 0, alarmIntent, 0);
            // Drops the seconds and milliseconds of today's hour and minute, then moves a time
            // already past to the next day: saving 07:24 at 18:00 fires at 07:24 the following
            // day.
            long alarmTime = calendar.getTimeInMillis() - calendar.getTimeInMillis() % 60000L;
            long triggerTime = System.currentTimeMillis() > alarmTime ? alarmTime + 86400000L : alarmTime;
            alarmManager.set(AlarmManager.RTC_WAKEUP, triggerTime, alarmPendingIntent);
        }
    }

    void blinkSeparatorV11(boolean blink) {
        blinkSeparator(blink);
    }

    void blinkSeparatorModern(boolean blink) {
        blinkSeparator(blink);
    }

    /**
     * Wraps the seconds between two fixed bold phrases; the result is HTML for Html.fromHtml.
     */
    String buildWaitMessage(int seconds) {
        String count = "<b><font color='#E24925'>  " + seconds + "  </font></b>";
        return "<b><font color='#271B04'>You have to wait</font></b>" + count
                + "<b><font color='#271B04'> Seconds. </font></b>";
    }

    /**
     * Called once a second by EntryCountdownTask: -1 closes the dialog, any other value rewrites
     * its message the same way buildWaitMessage does.
     */
    public void updateHackerDialog(int seconds) {
        if (hackerDialog.isShowing() && hackerDialog != null && hackerDialogView != null) {
            if (seconds != -1) {
                String count = "<b><font color='#E24925'>  " + seconds + "  </font></b>";
                Spanned message = Html.fromHtml("<b><font color='#271B04'>You have to wait</font></b>" + count
                        + "<b><font color='#271B04'> Seconds. </font></b>");
                ((TextView) hackerDialogView.findViewById(R.id.text_hacker)).setText(message);
            } else {
                hackerDialog.dismiss();
            }
        }
    }

    /**
     * Persists the lockout window as formatted strings: start, and start plus seconds / 60 whole
     * minutes, so 60 s adds 1 minute. Formatting and reparsing drops the milliseconds. onCreate
     * later compares hacker_end_value with the clock to resume a lockout, and the countdown task
     * is then posted on the counter view.
     */
    public void startHackerCountdown(int seconds) {
        playHackerSound();
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
        String startValue = format.format(calendar.getTime());
        Date date = null;
        try {
            date = format.parse(startValue);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        int minutes = seconds / 60;
        Calendar endCalendar = Calendar.getInstance();
        endCalendar.setTime(date);
        endCalendar.add(Calendar.MINUTE, minutes);
        String endValue = format.format(endCalendar.getTime());
        editor.putString("hacker_start_value", startValue);
        editor.putString("hacker_end_value", endValue);
        editor.commit();
        this.hackerCountdown = seconds;
        hackerCounterText.post(countdownTask);
    }

    /**
     * 0 gives 1 and negative numbers count their absolute value: -120 gives 3, 5 gives 1.
     */
    int countDigits(int number) {
        int digits;
        if (number == 0) {
            digits = 1;
        } else {
            int abs = Math.abs(number);
            digits = 0;
            while (abs > 0) {
                abs /= 10;
                digits++;
            }
        }
        return digits;
    }

    /**
     * Continues a lockout after restart with a fixed-rate 1 s timer whose ticks run on the UI
     * thread. Each tick shows the remaining seconds, then decrements, keeping the switch and
     * center button disabled and hacker_continue true; after 0 has been shown the value reaches -1
     * and the lockout ends.
     */
    public void resumeHackerCountdown(int seconds) {
        this.resumeCountdown = seconds;
        final Timer timer = new Timer();
        hackerTimer = timer;
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                ClockActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A value below -2, as from an end time already well past, ends the
                        // lockout on the first tick without showing anything.
                        if (ClockActivity.this.resumeCountdown < -2) {
                            ClockActivity.this.wrongAttempts = 0;
                            ClockActivity.this.hackerState = 0;
                            ClockActivity.this.hackerCounterText.setVisibility(View.INVISIBLE);
                            ClockActivity.this.timeEditing = false;
                            ClockActivity.this.alarmSwitch.setEnabled(true);
                            ClockActivity.this.centerButton.setEnabled(true);
                            ClockActivity.this.editor.putBoolean("hacker_continue", false);
                            ClockActivity.this.editor.commit();
                            ClockActivity.this.hackerContinue = false;
                            ClockActivity.this.wrongAttempts = 0;
                            ClockActivity.this.hackerState = -1;
                            timer.cancel();
                        } else {
                            ClockActivity.this.timeEditing = false;
                            ClockActivity.this.alarmSwitch.setEnabled(false);
                            ClockActivity.this.centerButton.setEnabled(false);
                            ClockActivity.this.hackerCounterText.setVisibility(View.VISIBLE);
                            // Text shrinks as the number grows: 2 or 3 digits use 14, 4 digits 12,
                            // 5 digits 10 and more 8; a single digit keeps the previous size.
                            if (ClockActivity.this.countDigits(ClockActivity.this.resumeCountdown) != 3
                                    && ClockActivity.this.countDigits(ClockActivity.this.resumeCountdown) != 2) {
                                if (ClockActivity.this.countDigits(ClockActivity.this.resumeCountdown) == 4) {
                                    ClockActivity.this.hackerCounterText.setTextSize(12.0F);
                                } else if (ClockActivity.this.countDigits(ClockActivity.this.resumeCountdown) == 5) {
                                    ClockActivity.this.hackerCounterText.setTextSize(10.0F);
                                } else if (ClockActivity.this.countDigits(ClockActivity.this.resumeCountdown) > 5) {
                                    ClockActivity.this.hackerCounterText.setTextSize(8.0F);
                                }
                            } else {
                                ClockActivity.this.hackerCounterText.setTextSize(14.0F);
                            }
                            ClockActivity.this.hackerCounterText.setText(String.valueOf(ClockActivity.this.resumeCountdown));
                            ClockActivity.this.resumeCountdown--;
                            ClockActivity.this.editor.putBoolean("hacker_continue", true);
                            ClockActivity.this.editor.commit();
                            ClockActivity.this.hackerContinue = true;
                        }
                        if (ClockActivity.this.resumeCountdown == -1) {
                            ClockActivity.this.wrongAttempts = 0;
                            ClockActivity.this.hackerState = 0;
                            ClockActivity.this.hackerCounterText.setVisibility(View.INVISIBLE);
                            ClockActivity.this.timeEditing = false;
                            ClockActivity.this.alarmSwitch.setEnabled(true);
                            ClockActivity.this.centerButton.setEnabled(true);
                            ClockActivity.this.editor.putBoolean("hacker_continue", false);
                            ClockActivity.this.editor.commit();
                            ClockActivity.this.hackerContinue = false;
                            ClockActivity.this.hackerState = -1;
                            timer.cancel();
                        }
                    }
                });
            }
        }, 0L, 1000L);
    }

    /**
     * At most 6 streams play at once, tagged as game sonification.
     */
    @TargetApi(21)
    protected void initSoundPoolModern() {
        AudioAttributes audioAttributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
        soundPool = new SoundPool.Builder().setAudioAttributes(audioAttributes).setMaxStreams(6).build();
    }

    /**
     * Pre-21 constructor: 10 streams on the music stream; the last argument is the sample-rate
     * converter quality.
     */
    protected void initSoundPoolLegacy() {
        soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
    }

    /**
     * Smooth is set so comparisons against a smooth displayed time can succeed and the hour and
     * minute fractions of 0 add nothing.
     */
    ClockTime getZeroTime() {
        if (zeroTime == null) {
            zeroTime = new ClockTime();
            zeroTime.hour = 0.0F;
            zeroTime.minute = 0.0F;
            zeroTime.second = 0.0F;
            zeroTime.isAm = true;
            zeroTime.smooth = true;
        }
        return zeroTime;
    }

    /**
     * Loaded once in digit order and reused for every digit change.
     */
    Drawable[] getDigitDrawables() {
        if (digitDrawables == null) {
            digitDrawables = new Drawable[digitResources.length];
            for (int i = 0; i < digitResources.length; i++) {
                digitDrawables[i] = getResources().getDrawable(digitResources[i]);
            }
        }
        return digitDrawables;
    }

    /**
     * Half the dial width, cached once positive; before layout the width is 0, so it is recomputed
     * on each call until the view is measured.
     */
    public float getCenterXPos() {
        if (centerX <= 0.0F) {
            centerX = findViewById(R.id.clockBaseView).getWidth() / 2.0F;
        }
        return centerX;
    }

    /**
     * Backing out of an unfinished decoy setup tells FakePasswordActivity it was cancelled; change
     * mode closes this screen directly.
     */
    @Override
    public void onBackPressed() {
        if (byFake && !fakePasscodeEnabled) {
            FakePasswordActivity.getInstance().onFakeSetupCancelled();
        }
        if (changeMode) {
            finish();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Loads prefs, sound and volume, then either sends a first-time user to the introduction or
     * builds the clock: picks the layout, resumes any running lockout, chooses lock or setup mode,
     * restores alarm mode, wires the alarm switch and center button, and finally starts
     * fingerprint unlock when enabled.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        editor = prefs.edit();
        instance = this;
        fakePasscodeCounter = prefs.getInt(ClockActivity.fakePasscodeCounterKey, 0);
        final AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Half the ring stream's relative volume, so sounds play between 0 and 0.5: ring level 5
        // of 7 gives about 0.36.
        volume = (float) audioManager.getStreamVolume(AudioManager.STREAM_RING)
                / audioManager.getStreamMaxVolume(AudioManager.STREAM_RING) / 2.0F;
        if (Build.VERSION.SDK_INT >= 21) {
            initSoundPoolModern();
        } else {
            initSoundPoolLegacy();
        }
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool pool, int sampleId, int status) {
                ClockActivity.this.soundsLoaded = true;
            }
        });
        // The returned sample ids are what the play helpers pass to soundPool.
        soundNumberChange = soundPool.load(this, R.raw.number_change_, 1);
        soundOpenLocker = soundPool.load(this, R.raw.open_locker_sound, 1);
        soundError = soundPool.load(this, R.raw.error_prompt, 1);
        soundHackerStart = soundPool.load(this, R.raw.hacker_start, 1);
        soundBeep = soundPool.load(this, R.raw.beep_one, 1);
        soundEnabled = prefs.getBoolean("sound_flag", true);
        byIntro = prefs.getBoolean("byIntro", false);
        fakePasscodeEnabled = prefs.getBoolean(fakePasscodeEnableKey, false);
        welcomeDone = prefs.getBoolean("welcome", false);
        if (!welcomeDone) {
            editor.putBoolean("byIntro", false);
            editor.commit();
        }
        // Any stored real passcode means setup already happened, so both intro and welcome flags
        // are forced on.
        if (!prefs.getString("passcode", "----").equals("----")) {
            editor.putBoolean("byIntro", true);
            editor.putBoolean("welcome", true);
            editor.commit();
            byIntro = true;
            welcomeDone = true;
        }
        if (!byIntro && !welcomeDone) {
            if (verifySignature()) {
                Intent intent = new Intent(getApplicationContext(), IntroductionActivity.class);
                intent.addFlags(32768);
                intent.setFlags(1140850688);
                startActivity(intent);
                finish();
                overridePendingTransition(0, 0);
            } else {
                finish();
            }
        } else {
            Display display = getWindowManager().getDefaultDisplay();
            Point point = new Point();
            display.getSize(point);
            int width = point.x;
            int height = point.y;
            // Screens up to 480 by 900 px get the small layout; layoutClockForScreen uses the same
            // limit.
            if (width <= 480 && height <= 900) {
                setContentView(R.layout.activity_clock_small);
            } else {
                setContentView(R.layout.activity_clock_);
            }
            byFake = getIntent().getBooleanExtra("byFake", false);
            showFingerHint();
            alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            hackerCounterText = (TextView) findViewById(R.id.hacker_state_counter);
            alarmHand = (ImageView) findViewById(R.id.clockAlarmView);
            hackerCounter = prefs.getInt("hacker7_counter", 0);
            hackerContinue = prefs.getBoolean("hacker_continue", false);
            changeMode = getIntent().getBooleanExtra("CHANGE", false);
            securityExists = prefs.getBoolean("security_exist", false);
            if (hackerContinue) {
                // resume a lockout that was still running when the activity was left
                String endValue = prefs.getString("hacker_end_value", "0000");
                Calendar calendar = Calendar.getInstance();
                String now = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(calendar.getTime());
                SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
                try {
                    Date nowDate = format.parse(now);
                    // The remaining time is split into minutes and leftover seconds and
                    // recombined, which equals whole seconds left: 125500 ms gives 2 min and 5 s,
                    // so 125.
                    long diff = format.parse(endValue).getTime() - nowDate.getTime();
                    long diffSeconds = diff / 1000L % 60L;
                    long diffMinutes = diff / 60000L;
                    if (prefs.getBoolean("hacker_continue", false)) {
                        resumeHackerCountdown((int) (diffMinutes * 60L) + (int) diffSeconds);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            initTables();
            clockBase = (ImageView) findViewById(R.id.clockBaseView);
            minuteHand = (ImageView) findViewById(R.id.clockMinuteView);
            secondHand = (ImageView) findViewById(R.id.clockSecondView);
            alarmSwitch = (SwitchCompat) findViewById(R.id.alarmClick);
            hour0View = (ImageView) findViewById(R.id.clockHour0);
            hour1View = (ImageView) findViewById(R.id.clockHour1);
            minute0View = (ImageView) findViewById(R.id.clockMinute0);
            minute1View = (ImageView) findViewById(R.id.clockMinute1);
            centerButton = (ImageButton) findViewById(R.id.clockCenterButton);
            layoutClockForScreen();
            showDate();
            // Change mode loads both stored codes up front for the rejection checks; without the
            // welcome flag the clock records a new code, otherwise it checks one.
            if (changeMode) {
                findViewById(R.id.clockSecondView).setVisibility(View.INVISIBLE);
                findViewById(R.id.clockAlarmView).setVisibility(View.INVISIBLE);
                lockMode = false;
                realPasscode = prefs.getString("passcode", "----");
                fakePasscode = prefs.getString(fakePasscodeKey, "----");
            } else if (!welcomeDone) {
                lockMode = false;
            } else {
                lockMode = true;
            }
            // In lock mode the updater exists at once; otherwise the intro animation's end creates
            // it, and until then postPendingRequest does nothing.
            if (!lockMode) {
                startIntroAnimation();
            } else if (lockMode) {
                stateUpdater = new StateUpdater();
            }
            // trigger_alarm follows the saved switch state, and it decides below whether alarm
            // mode is restored.
            alarmTemporarilyDisabled = prefs.getBoolean(disableAlarmTemporaryKey, false);
            if (alarmTemporarilyDisabled) {
                editor.putInt("trigger_alarm", 1);
                editor.commit();
            } else {
                editor.putInt("trigger_alarm", 0);
                editor.commit();
            }
            // The alarm switch is shown only in lock mode. Change mode also clears trigger_alarm
            // and, unless it came through the security path, copies externalAlarmKey into
            // disableAlarmTemporaryKey.
            if (!lockMode) {
                alarmSwitch.setVisibility(View.GONE);
                if (changeMode) {
                    alarmSwitch.setVisibility(View.GONE);
                    editor.putInt("trigger_alarm", 0);
                    if (!getIntent().getBooleanExtra("FromSecurityWay", false)) {
                        if (prefs.getBoolean(externalAlarmKey, false)) {
                            editor.putBoolean(disableAlarmTemporaryKey, true);
                        } else {
                            editor.putBoolean(disableAlarmTemporaryKey, false);
                        }
                    }
                    editor.commit();
                } else {
                    alarmSwitch.setVisibility(View.GONE);
                }
            } else {
                alarmSwitch.setVisibility(View.VISIBLE);
            }
            // With security configured and an alarm pending, the saved alarm value is restored and
            // alarm mode entered on the UI thread; otherwise alarm mode is switched off and
            // nothing can be scheduled.
            if (securityExists) {
                if (prefs.getInt("trigger_alarm", 0) == 1) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ClockActivity.this.alarmValue = ClockActivity.this.prefs.getFloat("value_alarm", 0.0F);
                            ClockActivity.this.alarmMovingValue = ClockActivity.this.alarmValue;
                            ClockActivity.this.applyAlarmMode();
                            ClockActivity.this.findViewById(R.id.clockSecondView).setVisibility(View.INVISIBLE);
                            ClockActivity.this.secondHand.setVisibility(View.INVISIBLE);
                            ClockActivity.this.timeEditing = false;
                            ClockActivity.this.alarmMode = true;
                            ClockActivity.this.alarmHandActive = true;
                            ClockActivity.this.applyAlarmMode();
                            ClockActivity.this.alarmScheduleEnabled = true;
                            // Posting AlarmTriggerTask clicks the switch once more after this,
                            // which runs the checked path of the listener below.
                            ClockActivity.this.alarmSwitch.post(ClockActivity.this.alarmTriggerTask);
                        }
                    });
                } else {
                    alarmMode = false;
                    alarmHandActive = false;
                    applyAlarmMode();
                    alarmScheduleEnabled = false;
                }
            }
            // Checked (only with security configured) enters alarm mode and persists both switch
            // flags as true. Unchecked leaves alarm mode, clears the flags and trigger_alarm,
            // cancels the scheduled alarm, returns lock mode to live time and sends AlarmReceiver
            // an OFF broadcast.
            alarmSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        if (ClockActivity.this.securityExists) {
                            ClockActivity.this.findViewById(R.id.clockSecondView).setVisibility(View.INVISIBLE);
                            ClockActivity.this.secondHand.setVisibility(View.INVISIBLE);
                            ClockActivity.this.timeEditing = false;
                            ClockActivity.this.alarmMode = true;
                            ClockActivity.this.alarmHandActive = true;
                            ClockActivity.this.applyAlarmMode();
                            ClockActivity.this.alarmScheduleEnabled = true;
                            ClockActivity.this.editor.putBoolean(ClockActivity.disableAlarmTemporaryKey, true);
                            ClockActivity.this.editor.putBoolean(ClockActivity.externalAlarmKey, true);
                            ClockActivity.this.editor.commit();
                        }
                    } else {
                        ClockActivity.this.alarmSwitch.setChecked(isChecked);
                        ClockActivity.this.alarmHand.setVisibility(View.INVISIBLE);
                        ClockActivity.this.alarmMode = false;
                        ClockActivity.this.alarmHandActive = false;
                        ClockActivity.this.applyAlarmMode();
                        ClockActivity.this.alarmScheduleEnabled = false;
                        ClockActivity.this.wrongAttempts = 0;
                        ClockActivity.this.hackerState = -1;
                        ClockActivity.this.editor.putInt("trigger_alarm", 0);
                        ClockActivity.this.editor.putBoolean(ClockActivity.disableAlarmTemporaryKey, false);
                        ClockActivity.this.editor.putBoolean(ClockActivity.externalAlarmKey, false);
                        ClockActivity.this.editor.commit();
                        if (audioManager != null) {
                            ClockActivity.this.cancelAlarm();
                        }
                        if (ClockActivity.this.lockMode) {
                            ClockActivity.this.stateUpdater.setRequest(ClockRequest.RequestUpdateTime.ordinal());
                            ClockActivity.this.setPendingRequest(ClockRequest.RequestUpdateTime.ordinal());
                            ClockActivity.this.timeEditing = false;
                            ClockActivity.this.wrongAttempts = 0;
                            ClockActivity.this.startSeparatorBlink();
                        }
                        try {
                            Intent launchIntent = new Intent(ClockActivity.this.getApplicationContext(), AlarmReceiver.class);
                            launchIntent.setAction("OFF");
                            ClockActivity.this.sendBroadcast(launchIntent);
                            ClockActivity.this.resetAlarmSwitch();
                        } catch (Exception e) {}
                    }
                }
            });
            if (lockMode) {
                realPasscode = prefs.getString("passcode", "----");
                fakePasscode = prefs.getString(fakePasscodeKey, "----");
            }
            // Submits the code shown by the digits. Alarm mode is left first; then one branch
            // applies: decoy setup, password change, first-time setup, re-entering the old
            // password, or lock mode, which compares enteredCode with the real code, the decoy
            // code and "1010" before counting a wrong attempt.
            centerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ClockActivity.this.userTouched = false;
                    ClockActivity.this.userDragged = false;
                    // Arriving through the security path always means changing the password.
                    boolean fromSecurity = ClockActivity.this.getIntent().getBooleanExtra("FromSecurityWay", false);
                    if (fromSecurity) {
                        ClockActivity.this.enableChangePassword();
                    }
                    // Leaving alarm mode turns the dial back into code entry and hides the alarm
                    // hand.
                    if (ClockActivity.this.alarmMode) {
                        ClockActivity.this.wrongAttempts = 0;
                        ClockActivity.this.setSecondHandVisible(false);
                        ClockActivity.this.timeEditing = true;
                        ClockActivity.this.resetEntry();
                        ClockActivity.this.alarmMode = false;
                        ClockActivity.this.setAlarmHandVisible(false);
                        ClockActivity.this.alarmHand.setVisibility(View.INVISIBLE);
                        ClockActivity.this.resetEntry();
                    }
                    if (ClockActivity.this.byFake) {
                        ClockActivity.this.clearEntry();
                        if (!ClockActivity.this.firstEntered) {
                            ClockActivity.this.setPendingRequest(ClockRequest.RequestZeroTimeAnimation.ordinal());
                            ClockActivity.this.stateUpdater.setRequest(ClockRequest.RequestZeroTimeAnimation.ordinal());
                            // A first decoy code is refused if it is "1010", equals the real code
                            // or is "0000"; otherwise it is latched and must be entered again.
                            if (ClockActivity.this.firstEntry.equals("1010")) {
                                ClockActivity.this.playErrorSound();
                                Toast.makeText(ClockActivity.this.getApplicationContext(),
                                        "Unable to set '1010' as Fake Password", Toast.LENGTH_SHORT).show();
                                ClockActivity.this.firstEntered = false;
                            } else if (ClockActivity.this.firstEntry.equals(ClockActivity.this.realPasscode)) {
                                ClockActivity.this.playErrorSound();
                                Toast.makeText(ClockActivity.this.getApplicationContext(),
                                        "Fake password must be different from real password", Toast.LENGTH_SHORT).show();
                                ClockActivity.this.firstEntered = false;
                            } else if (ClockActivity.this.firstEntry.equals("0000")) {
                                ClockActivity.this.playErrorSound();
                                Toast.makeText(ClockActivity.this.getApplicationContext(),
                                        "Unable to set '0000' as fake password", Toast.LENGTH_SHORT).show();
                                ClockActivity.this.firstEntered = false;
                            } else {
                                ClockActivity.this.firstEntered = true;
                                Toast.makeText(ClockActivity.this.getApplicationContext(),
                                        "Confirm again your fake password", Toast.LENGTH_SHORT).show();
                            }
                        } else if (!ClockActivity.this.confirmEntered) {
                            ClockActivity.this.setPendingRequest(ClockRequest.RequestZeroTimeAnimation.ordinal());
                            ClockActivity.this.stateUpdater.setRequest(ClockRequest.RequestZeroTimeAnimation.ordinal());
                            ClockActivity.this.confirmEntered = true;
                            // The second decoy entry must equal the latched first one; a mismatch
                            // clears both latches so setup starts over.
                            if (ClockActivity.this.firstEntry.equals(ClockActivity.this.secondEntry)) {
                                ClockActivity.this.saveFakePassword(ClockActivity.this.secondEntry);
                            } else {
                                ClockActivity.this.playErrorSound();
                                Toast.makeText(ClockActivity.this.getApplicationContext(),
                                        "Password missmatched ! Try again to set password", Toast.LENGTH_SHORT).show();
                                ClockActivity.this.firstEntered = false;
                                ClockActivity.this.confirmEntered = false;
                            }
                        }
                    } else if (ClockActivity.this.changingPassword) {
                        ClockActivity.this.clearEntry();
                        if (!ClockActivity.this.firstEntered) {
                            ClockActivity.this.setPendingRequest(ClockRequest.RequestZeroTimeAnimation.ordinal());
                            ClockActivity.this.stateUpdater.setRequest(ClockRequest.RequestZeroTimeAnimation.ordinal());
                            ClockActivity.this.firstEntered = true;
                            if (!ClockActivity.this.firstEntry.equals("0000") && !ClockActivity.this.secondEntry.equals("0000")) {
                                if (!ClockActivity.this.firstEntry.equals(ClockActivity.this.fakePasscode)
                                        && !ClockActivity.this.secondEntry.equals(ClockActivity.this.fakePasscode)) {
                                    Toast.makeText(ClockActivity.this.getApplicationContext(),
                                            "Confirm again your password", Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(ClockActivity.this.getApplicationContext(),
                                            "Real password must be different from fake password", Toast.LENGTH_SHORT).show();
                                    ClockActivity.this.playErrorSound();
                                    ClockActivity.this.firstEntered = false;
                                    ClockActivity.this.confirmEntered = false;
                                }
                            } else {
                                ClockActivity.this.playErrorSound();
                                Toast.makeText(ClockActivity.this, "You can't set '0000' as password", Toast.LENGTH_SHORT).show();
                                ClockActivity.this.firstEntered = false;
                                ClockActivity.this.confirmEntered = false;
                            }
                        } else if (!ClockActivity.this.confirmEntered) {
                            ClockActivity.this.setPendingRequest(ClockRequest.RequestZeroTimeAnimation.ordinal());
                            ClockActivity.this.stateUpdater.setRequest(ClockRequest.RequestZeroTimeAnimation.ordinal());
                            ClockActivity.this.confirmEntered = true;
                            if (ClockActivity.this.firstEntry.equals(ClockActivity.this.secondEntry)) {
                                Toast.makeText(ClockActivity.this.getApplicationContext(),
                                        "Password updated successfully", Toast.LENGTH_SHORT).show();
                                ClockActivity.this.editor.putString("passcode", ClockActivity.this.secondEntry);
                                ClockActivity.this.editor.commit();
                                // From the security path the flow continues as a successful
                                // unlock; otherwise the screen just closes.
                                if (fromSecurity) {
                                    ClockActivity.this.finishWithPasswordSet();
                                } else {
                                    ClockActivity.this.finish();
                                }
                            } else {
                                ClockActivity.this.playErrorSound();
                                Toast.makeText(ClockActivity.this.getApplicationContext(),
                                        "Password missmatched ! Try again to set password", Toast.LENGTH_SHORT).show();
                                ClockActivity.this.firstEntered = false;
                                ClockActivity.this.confirmEntered = false;
                            }
                        }
                    } else if (!ClockActivity.this.prefs.getBoolean(ClockActivity.securityKey, false)) {
                        if (!ClockActivity.this.firstEntry.equals("0000") && !ClockActivity.this.secondEntry.equals("0000")) {
                            if (!ClockActivity.this.firstEntered) {
                                ClockActivity.this.setPendingRequest(ClockRequest.RequestZeroTimeAnimation.ordinal());
                                ClockActivity.this.stateUpdater.setRequest(ClockRequest.RequestZeroTimeAnimation.ordinal());
                                ClockActivity.this.firstEntered = true;
                                Toast.makeText(ClockActivity.this.getApplicationContext(),
                                        "Confirm again your passsword", Toast.LENGTH_SHORT).show();
                            } else if (!ClockActivity.this.confirmEntered) {
                                ClockActivity.this.setPendingRequest(ClockRequest.RequestZeroTimeAnimation.ordinal());
                                ClockActivity.this.stateUpdater.setRequest(ClockRequest.RequestZeroTimeAnimation.ordinal());
                                ClockActivity.this.confirmEntered = true;
                                if (ClockActivity.this.firstEntry.equals(ClockActivity.this.secondEntry)) {
                                    Toast.makeText(ClockActivity.this.getApplicationContext(),
                                            "Password set successfully", Toast.LENGTH_SHORT).show();
                                    ClockActivity.this.openSecurityQuestions();
                                } else {
                                    ClockActivity.this.playErrorSound();
                                    Toast.makeText(ClockActivity.this.getApplicationContext(),
                                            "Password missmatched ! Try again to set password", Toast.LENGTH_SHORT).show();
                                    ClockActivity.this.firstEntered = false;
                                    ClockActivity.this.confirmEntered = false;
                                }
                            }
                        } else {
                            ClockActivity.this.playErrorSound();
                            Toast.makeText(ClockActivity.this, "You can't set '0000' as password", Toast.LENGTH_SHORT).show();
                        }
                    } else if (ClockActivity.this.verifyOldPassword) {
                        ClockActivity.this.clearEntry();
                        ClockActivity.this.oldPasswordAttempts++;
                        if (ClockActivity.this.oldPasswordAttempts >= 2) {
                            if (ClockActivity.this.enteredCode.equals(ClockActivity.this.realPasscode)) {
                                ClockActivity.this.playBeepSound();
                                Toast.makeText(ClockActivity.this.getApplicationContext(),
                                        "Correct old password! Please set your new password ", Toast.LENGTH_SHORT).show();
                                ClockActivity.this.verifyOldPassword = false;
                                ClockActivity.this.oldPasswordAttempts = 0;
                                ClockActivity.this.enableChangePassword();
                            } else {
                                ClockActivity.this.playErrorSound();
                                Toast.makeText(ClockActivity.this.getApplicationContext(),
                                        "Sorry! Incorrect old password", Toast.LENGTH_SHORT).show();
                            }
                        }
                    } else if (ClockActivity.this.enteredCode.equals(ClockActivity.this.realPasscode)) {
                        ClockActivity.this.finishWithPasswordSet();
                    } else if (ClockActivity.this.enteredCode.equals(ClockActivity.this.fakePasscode)) {
                        if (ClockActivity.this.fakePasscodeEnabled) {
                            ClockActivity.this.openFakeLock();
                        } else {
                            ClockActivity.this.wrongAttempts++;
                            ClockActivity.this.playErrorSound();
                            Toast.makeText(ClockActivity.this.getApplicationContext(), "You have 2 tries left", Toast.LENGTH_SHORT)
                                    .show();
                            ClockActivity.this.clearEntry();
                        }
                    } else if (ClockActivity.this.enteredCode.equals("1010")) {
                        ClockActivity.this.showResetPasscodeDialog();
                    } else {
                        ClockActivity.this.clearEntry();
                        ClockActivity.this.wrongAttempts++;
                        if (ClockActivity.this.wrongAttempts == 2) {
                            ClockActivity.this.playErrorSound();
                            Toast.makeText(ClockActivity.this.getApplicationContext(), "You have 2 tries left", Toast.LENGTH_SHORT)
                                    .show();
                        } else if (ClockActivity.this.wrongAttempts == 3) {
                            ClockActivity.this.playErrorSound();
                            Toast.makeText(ClockActivity.this.getApplicationContext(), "You have 1 try left", Toast.LENGTH_SHORT).show();
                        } else if (ClockActivity.this.wrongAttempts == 4) {
                            ClockActivity.this.playHackerSound();
                            ClockActivity.this.startHackerProtection();
                            ClockActivity.this.reloadPrefsState();
                        }
                    }
                }
            });
            // Fingerprint unlock needs the isFinger pref, the sensor, a secure lock screen with an
            // enrolled finger and the permission; a key or cipher failure just skips it.
            if (prefs.getBoolean("isFinger", false)) {
                keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
                fingerprintManager = (FingerprintManager) getSystemService(FINGERPRINT_SERVICE);
                if (fingerprintManager.isHardwareDetected()) {
                    if (keyguardManager.isKeyguardSecure() && fingerprintManager.hasEnrolledFingerprints()) {
                        if (ContextCompat.checkSelfPermission(this, "android.permission.USE_FINGERPRINT") != PackageManager.PERMISSION_GRANTED) {
                            Toast.makeText(this, "Fingerprint authentication permission not enabled", Toast.LENGTH_LONG).show();
                        } else {
                            try {
                                createFingerprintKey();
                            } catch (RuntimeException e) {
                                return;
                            }
                            if (initCipher()) {
                                cryptoObject = new FingerprintManager.CryptoObject(cipher);
                                fingerprintHandler = new FingerprintAuthHandler(this);
                                // Success unlocks exactly like the real code; a failed finger only
                                // vibrates for 100 ms.
                                fingerprintHandler.startAuthentication(fingerprintManager, cryptoObject, new FingerprintAuthHandler.AuthCallback() {
                                    @Override
                                    public void onAuthSuccess() {
                                        ClockActivity.this.finishWithPasswordSet();
                                    }

                                    @Override
                                    public void onAuthFailure() {
                                        if (ClockActivity.this.vibrator != null) {
                                            ClockActivity.this.vibrator.vibrate(100L);
                                        }
                                    }
                                });
                                if (prefs.getBoolean("isFirstTimeFinger", true)) {
                                    Toast.makeText(getApplicationContext(), "you can use your fingerprint too!", Toast.LENGTH_LONG)
                                            .show();
                                    editor.putBoolean("isFirstTimeFinger", false);
                                    editor.commit();
                                }
                            }
                        }
                    } else {
                        Toast.makeText(this, "Register at least one fingerprint in Settings", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "FingerPrint Hardware not found", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Frees the sound samples and stops any running countdown timer.
     */
    @Override
    protected void onDestroy() {
        if (soundPool != null) {
            soundPool.release();
        }
        if (hackerTimer != null) {
            hackerTimer.cancel();
        }
        super.onDestroy();
    }

    /**
     * Stops the redraw loop and leaves code editing.
     */
    @Override
    protected void onPause() {
        super.onPause();
        stopUpdates();
        timeEditing = false;
    }

    /**
     * alarmHandActive is cleared before reloadPrefsState, which sets it again only if an alarm is
     * saved. wrongAttempts is saved around that call because it zeroes the count, so leaving and
     * returning keeps the warning count.
     */
    @Override
    protected void onResume() {
        alarmHandActive = false;
        startUpdates();
        setSeparatorBlink(true);
        int attempts = wrongAttempts;
        reloadPrefsState();
        wrongAttempts = attempts;
        super.onResume();
    }

    /**
     * During a lockout the displayed countdown is stored as hacker_mid_values; fingerprint
     * listening is cancelled here and restarted in onRestart.
     */
    @Override
    protected void onStop() {
        if (hackerContinue) {
            editor.putInt("hacker_mid_values", Integer.parseInt(hackerCounterText.getText().toString()));
            editor.commit();
        }
        if (!welcomeDone) {
            editor.putBoolean("byIntro", false);
            editor.commit();
        }
        if (fingerprintHandler != null) {
            fingerprintHandler.cancelAuthentication();
        }
        super.onStop();
    }

    /**
     * Resumes fingerprint listening with the callback given in onCreate.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (fingerprintHandler != null) {
            fingerprintHandler.startAuthentication(fingerprintManager, cryptoObject, fingerprintHandler.callback);
        }
    }

    /**
     * Half the hour-hand view height, cached once positive, like getCenterXPos.
     */
    public float getCenterYPos() {
        if (centerY <= 0.0F) {
            centerY = findViewById(R.id.clockHourView).getHeight() / 2.0F;
        }
        return centerY;
    }

    public ClockTime getEditTime() {
        if (editTime == null) {
            editTime = new ClockTime();
        }
        return editTime;
    }

    /**
     * Reads the wall clock in smooth mode and jumps the hands to it; updateTime keeps the loop
     * alive even when the time has not changed.
     */
    public void showCurrentTime() {
        if (alarmMode) {
            findViewById(R.id.clockSecondView).setVisibility(View.INVISIBLE);
        } else {
            findViewById(R.id.clockSecondView).setVisibility(View.VISIBLE);
        }
        getCurrentTime().setFrom(Calendar.getInstance(), true);
        updateTime(getCurrentTime(), null);
    }

    /**
     * Unless the finish case applies, rotates the hands from what is shown to 00:00:00 and hides
     * the second hand; once already at zero this only continues the loop.
     */
    public void animateToZero() {
        if (!timeEditing && finishCounter > 0) {
            finishCounter = -1;
            setPendingRequest(ClockRequest.Finish.ordinal());
        } else {
            updateTime(getZeroTime(), getDisplayedTime());
            setSecondHandVisible(false);
        }
    }

    /**
     * Jumps the hands to editTime while a hand is dragged.
     */
    public void showEditTime() {
        updateTime(getEditTime(), null);
    }

    /**
     * Rounds and wraps the dragged time, animates to it and then keeps following editTime: hour
     * 11.6 rounds to 12 and wraps to 0, minute 59.7 rounds to 60 and wraps to 0.
     */
    public void snapEditTime() {
        ClockTime time = getEditTime();
        time.hour = Math.round(time.hour);
        if (time.hour > 11.0F) {
            time.hour -= 12.0F;
        }
        time.minute = Math.round(time.minute);
        if (time.minute > 59.0F) {
            time.minute -= 60.0F;
        }
        updateTime(time, getDisplayedTime());
        setPendingRequest(ClockRequest.RequestCurrentTimeMoving.ordinal());
        getEditTime().copyFrom(getDisplayedTime());
    }

    /**
     * Jumps the alarm hand to the drag value on each updater pass.
     */
    public void moveAlarm() {
        setAlarmValue(alarmMovingValue, -1.0F);
        alarmMoving = true;
    }

    /**
     * Rounds the drag value and wraps 60 to 0 (59.6 gives 0), moves the hand, returns the loop to
     * live time and saves the alarm.
     */
    public void releaseAlarm() {
        int round = Math.round(alarmMovingValue);
        setAlarmValue(round > 59 ? round - 60 : round, alarmValue);
        setPendingRequest(ClockRequest.RequestUpdateTime.ordinal());
        alarmMoving = false;
        saveAlarm();
    }

    /**
     * Shows the abbreviated month with day and the full weekday name in the default locale.
     */
    public void showDate() {
        dayText = (TextView) findViewById(R.id.day_);
        dateText = (TextView) findViewById(R.id.time_);
        String date = new SimpleDateFormat("MMM d").format(Calendar.getInstance().getTime());
        dateText.setText(date);
        String day = new SimpleDateFormat("EEEE").format(Calendar.getInstance().getTime());
        dayText.setText(day);
    }

    /**
     * Offers two ways to reset the code: sending the stored passcode to the registered email
     * through AppDialogs, or opening SecurityQuestionsActivity with confirm true. Cancelling the
     * dialog goes back to the clock state through reloadPrefsState.
     */
    public void showResetPasscodeDialog() {
        View view = getLayoutInflater().inflate(R.layout.choose_option_to_reset_passcode, null);
        resetDialog = new Dialog(this, R.style.CustomDialogTheme);
        if (!resetDialog.isShowing()) {
            TextView titleView = (TextView) view.findViewById(R.id.tvTitle);
            ((TextView) view.findViewById(R.id.tvmsg)).setTypeface(FileUtils.typeface);
            view.findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ClockActivity.this.resetDialog.dismiss();
                    String email = ClockActivity.this.prefs.getString("regEmail", "");
                    // An email of 3 characters or fewer counts as none set; a passcode still at
                    // its "----" default is not sent.
                    if (email.length() > 3) {
                        String passcode = ClockActivity.this.prefs.getString("passcode", "----");
                        if (!passcode.equals("----")) {
                            AppDialogs.showPasscodeRecovery(ClockActivity.this, email, passcode);
                        }
                    } else {
                        Toast.makeText(ClockActivity.this.getApplicationContext(),
                                "Sorry, you did not set any email address to receive the password.", Toast.LENGTH_LONG).show();
                    }
                }
            });
            view.findViewById(R.id.button2).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ClockActivity.this.resetDialog.dismiss();
                    Intent intent = new Intent(ClockActivity.this.getApplicationContext(),
                            SecurityQuestionsActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    intent.putExtra("confirm", true);
                    ClockActivity.this.startActivity(intent);
                    ClockActivity.this.finish();
                    ClockActivity.this.overridePendingTransition(R.anim.calc_grow_from_middle,
                            R.anim.calc_shrinktomiddle);
                }
            });
            resetDialog.setContentView(view);
            resetDialog.setCancelable(true);
            resetDialog.show();
            resetDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    ClockActivity.this.reloadPrefsState();
                }
            });
        }
    }

    /**
     * A zero-length rotation on the hour hand serves only as a hook: its end creates the
     * StateUpdater, shows live time and then zeroes the hands for entry.
     */
    public void startIntroAnimation() {
        Animation animation = createRotation(0.0F, 0.0F, getCenterXPos(), getCenterYPos(), 0);
        findViewById(R.id.clockHourView).startAnimation(animation);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                ClockActivity.this.stateUpdater = new StateUpdater();
                ClockActivity.this.showCurrentTime();
                ClockActivity.this.resetEntry();
                // Every combination of changeMode and byFake reaches showSetupHint.
                if (!ClockActivity.this.changeMode && !ClockActivity.this.byFake) {
                    ClockActivity.this.showSetupHint();
                } else if (ClockActivity.this.changeMode) {
                    ClockActivity.this.showSetupHint();
                } else if (ClockActivity.this.byFake) {
                    ClockActivity.this.showSetupHint();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationStart(Animation animation) {}
        });
    }

    /**
     * Runs a fresh lockout with a fixed-rate 1 s timer whose ticks run on the UI thread. Each tick
     * shows the seconds, decrements, updates the dialog and marks hacker_continue; after 0 has
     * been shown the value reaches -1, which closes the dialog and re-enables the controls.
     */
    public class EntryCountdownTask implements Runnable {
        EntryCountdownTask() {}

        @Override
        public void run() {
            final Timer timer = new Timer();
            ClockActivity.this.hackerTimer = timer;
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    ClockActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Same text sizes as resumeHackerCountdown: 14 for 2 or 3 digits, 12
                            // for 4, 10 for 5, 8 beyond.
                            if (ClockActivity.this.countDigits(ClockActivity.this.hackerCountdown) != 3
                                    && ClockActivity.this.countDigits(ClockActivity.this.hackerCountdown) != 2) {
                                if (ClockActivity.this.countDigits(ClockActivity.this.hackerCountdown) == 4) {
                                    ClockActivity.this.hackerCounterText.setTextSize(12.0F);
                                } else if (ClockActivity.this.countDigits(ClockActivity.this.hackerCountdown) == 5) {
                                    ClockActivity.this.hackerCounterText.setTextSize(10.0F);
                                } else if (ClockActivity.this.countDigits(ClockActivity.this.hackerCountdown) > 5) {
                                    ClockActivity.this.hackerCounterText.setTextSize(8.0F);
                                }
                            } else {
                                ClockActivity.this.hackerCounterText.setTextSize(14.0F);
                            }
                            ClockActivity.this.hackerCounterText.setText(String.valueOf(ClockActivity.this.hackerCountdown));
                            ClockActivity.this.hackerCountdown--;
                            ClockActivity.this.updateHackerDialog(ClockActivity.this.hackerCountdown);
                            ClockActivity.this.editor.putBoolean("hacker_continue", true);
                            ClockActivity.this.hackerContinue = true;
                            if (ClockActivity.this.hackerCountdown == -1) {
                                ClockActivity.this.wrongAttempts = 0;
                                ClockActivity.this.hackerState = 0;
                                ClockActivity.this.hackerCounterText.setVisibility(View.INVISIBLE);
                                ClockActivity.this.timeEditing = false;
                                ClockActivity.this.alarmSwitch.setEnabled(true);
                                ClockActivity.this.centerButton.setEnabled(true);
                                ClockActivity.this.editor.putBoolean("hacker_continue", false);
                                ClockActivity.this.hackerState = -1;
                                ClockActivity.this.hackerContinue = false;
                                timer.cancel();
                            }
                            // One commit per tick covers both the running and the finished flag
                            // value.
                            ClockActivity.this.editor.commit();
                        }
                    });
                }
            }, 0L, 1000L);
        }
    }

    /**
     * The single runnable the redraw loop reposts; setRequest swaps the action it performs on its
     * next run.
     */
    public class StateUpdater implements Runnable {
        int request;

        StateUpdater() {}

        public void setRequest(int request) {
            this.request = request;
        }

        @Override
        public void run() {
            // Requests travel as ordinals, so this lookup must use the same enum order as the
            // callers.
            switch (ClockRequest.values()[request]) {
                case RequestUpdateTime:
                    if (ClockActivity.this.lockMode) {
                        ClockActivity.this.showCurrentTime();
                    }
                    break;
                case RequestZeroTimeAnimation:
                    ClockActivity.this.animateToZero();
                    break;
                case RequestCurrentTimeMoving:
                    // While setupStep is 2 a drag shows live time instead of the edited one.
                    if (ClockActivity.this.setupStep == 2) {
                        ClockActivity.this.showCurrentTime();
                        ClockActivity.this.setSeparatorBlink(true);
                        ClockActivity.this.setSecondHandVisible(true);
                        break;
                    }
                    ClockActivity.this.showEditTime();
                    break;
                case RequestCurrentTimeTouchUp:
                    ClockActivity.this.snapEditTime();
                    break;
                case RequestCurrentAlarmMoving:
                    ClockActivity.this.moveAlarm();
                    break;
                case RequestCurrentAlarmTouchUp:
                    ClockActivity.this.releaseAlarm();
                    break;
                // Nothing and Finish start no redraw, so no animation ends and the loop stops
                // until startUpdates runs again.
                default:
                    break;
            }
        }
    }

    public class AlarmTriggerTask implements Runnable {
        @Override
        public void run() {
            // Acts only while an alarm is pending and only once, by clicking the switch so its
            // checked listener runs.
            if (ClockActivity.this.prefs.getInt("trigger_alarm", 0) == 1 && ClockActivity.this.alarmTriggered == 0) {
                ClockActivity.this.findViewById(R.id.alarmClick).performClick();
                ClockActivity.this.alarmTriggered = 1;
            }
        }
    }

    /**
     * Actions for the redraw loop, stored as ordinals in pendingRequest and StateUpdater.
     */
    enum ClockRequest {
        Nothing,
        RequestUpdateTime,
        RequestZeroTimeAnimation,
        RequestCurrentTimeMoving,
        RequestCurrentTimeTouchUp,
        RequestCurrentAlarmMoving,
        RequestCurrentAlarmTouchUp,
        Finish
    }

    /**
     * Time for the hands: hour 0 to 11 with isAm for the half of the day, and fractional values
     * while dragging. smooth makes the minute and hour hands include the next smaller unit.
     */
    private static class ClockTime {
        public boolean isAm;
        public float hour;
        public float minute;
        public boolean smooth;
        public float second;

        ClockTime() {}

        /**
         * Calendar.HOUR gives 0 to 11, so noon and midnight are stored as 0 and only isAm
         * separates them.
         */
        void setFrom(Calendar calendar, boolean smooth) {
            hour = calendar.get(Calendar.HOUR);
            minute = calendar.get(Calendar.MINUTE);
            second = calendar.get(Calendar.SECOND);
            isAm = calendar.get(Calendar.AM_PM) == Calendar.AM;
            this.smooth = smooth;
        }

        void copyFrom(ClockTime other) {
            hour = other.hour;
            minute = other.minute;
            second = other.second;
            isAm = other.isAm;
            smooth = other.smooth;
        }

        /**
         * Exact float comparison of every field including smooth; updateTime uses it to skip
         * redraws that would not move anything.
         */
        boolean isSameAs(ClockTime other) {
            return hour == other.hour && minute == other.minute && second == other.second && isAm == other.isAm && smooth == other.smooth;
        }
    }
}
