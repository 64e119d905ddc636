/*
 * Drives the clock-face lock end to end under Robolectric. Touch events go to clockBaseView and
 * clicks to clockCenterButton, and results are read from toasts, started intents, dialogs and the
 * default SharedPreferences. The static helpers build on each other: touch turns a dial angle into
 * screen coordinates, drag sends a down/move/up gesture, and enter sets the minute hand, then the
 * hour hand, then presses the center button. Every step idles the main looper so posted work runs
 * before the next step. Tests seed stored state directly, as userWithPasscode does, rather than
 * passing through setup screens. ClockScreensTest imports these helpers statically, so changing
 * their timing or angle math affects both classes.
 */
package vault.goldclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import example.photomail.PhotoMailServer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/**
 * The clock lock's jobs, driven as a user would: drag the hands on clockBaseView, press
 * clockCenterButton.
 */
@RunWith(RobolectricTestRunner.class)
public class ClockPasscodeTest {
    /**
     * Default preferences of the Robolectric application; the app under test reads and writes the
     * same store, so tests seed state and check results through it.
     */
    SharedPreferences prefs;
    /**
     * Set only by the ten-past-ten test; tearDown closes it only when it is non-null.
     */
    PhotoMailServer mail;

    @Before
    public void setUp() {
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() throws Exception {
        // Every test leaves https.proxyPort at 9, overwriting the local mail server port that the
        // ten-past-ten test points it to.
        System.setProperty("https.proxyPort", "9");
        if (mail != null) {
            mail.close();
        }
    }

    /**
     * Advances the paused main looper's clock by ms, running every task and delayed message due in
     * that span; the tests use this instead of waiting in real time.
     */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Builds the clock through create, start and resume, then idles 500 ms so startup toasts and
     * delayed work have run before the caller asserts.
     */
    static ClockActivity clock(Intent intent) {
        ClockActivity activity = Robolectric.buildActivity(ClockActivity.class, intent).setup().get();
        idle(500);
        return activity;
    }

    /**
     * Maps an angle, in degrees clockwise from 12, to a point at 70% of the half-width from the
     * view's center; y grows downward, so the cosine is subtracted. Example: width 200 gives c=100
     * and r=70, and 90 degrees lands at (170, 100), the 3 o'clock position.
     */
    static void touch(View base, int action, float angle) {
        float c = base.getWidth() / 2.0F;
        float r = c * 0.7F;
        double a = Math.toRadians(angle);
        MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action,
                (float) (c + r * Math.sin(a)), (float) (c - r * Math.cos(a)), 0);
        // The event goes through the view's normal touch dispatch, so the clock's own handler sees
        // it; the 50 ms idle lets any posted response run before the next event.
        base.dispatchTouchEvent(event);
        idle(50);
    }

    /**
     * Each drag starts by touching the from angle, so it grabs whatever hand lies there; the
     * trailing 200 ms idle lets the hand settle before another gesture.
     */
    static void drag(Activity activity, float from, float to) {
        View base = activity.findViewById(R.id.clockBaseView);
        touch(base, MotionEvent.ACTION_DOWN, from);
        touch(base, MotionEvent.ACTION_MOVE, to);
        touch(base, MotionEvent.ACTION_UP, to);
        idle(200);
    }

    /** Hands start at 12:00; the minute hand is moved first, so the hour hand is the one left at 12. */
    static void enter(Activity activity, String code) {
        // The last two digits are minutes at 6 degrees each, so for 0230 the minute hand goes from
        // 0 to 180.
        drag(activity, 0, Integer.parseInt(code.substring(2)) * 6);
        // The first two digits are hours at 30 degrees each, so 02 moves the hour hand to 60; the
        // code is expected to be exactly four digits.
        drag(activity, 0, Integer.parseInt(code.substring(0, 2)) * 30);
        press(activity);
    }

    /**
     * Clicks the center button and idles 500 ms, so the resulting toast, dialog or started
     * activity is visible to the next assertion.
     */
    static void press(Activity activity) {
        activity.findViewById(R.id.clockCenterButton).performClick();
        idle(500);
    }

    /**
     * Pops the next started intent from the shadow, so each call consumes one; it returns null
     * when nothing was started.
     */
    static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Only the latest toast is reported, so each assertion has to follow directly after the step
     * that raised it.
     */
    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Seeds an existing user: real code 0230, both security flags on, and question Pet? with
     * answer rex. commit writes synchronously, so the activity built next sees the values.
     */
    void userWithPasscode() {
        prefs.edit().putString("passcode", "0230").putBoolean("security", true).putBoolean("security_exist", true)
                .putString("question", "Pet?").putString("answer", "rex").commit();
    }

    @Test
    public void firstRunSetsPasscodeThroughSecurityQuestion() {
        // Starting from the introduction must launch ClockActivityMain and set byIntro.
        IntroductionActivity introduction = Robolectric.buildActivity(IntroductionActivity.class).setup().get();
        introduction.findViewById(R.id.start).performClick();
        Intent start = next(introduction);
        assertEquals("vault.goldclock.ClockActivityMain", start.getComponent().getClassName());
        assertTrue(prefs.getBoolean("byIntro", false));

        ClockActivity clock = clock(start);
        assertEquals("Please set your password", toast());
        // 0000 is refused outright, and a first entry must be repeated. The mismatched repeat
        // (0345 after 0230) restarts setup, which is why 0345 is then entered twice more.
        enter(clock, "0000");
        assertEquals("You can't set '0000' as password", toast());
        enter(clock, "0230");
        assertEquals("Confirm again your passsword", toast());
        enter(clock, "0345");
        assertEquals("Password missmatched ! Try again to set password", toast());
        enter(clock, "0345");
        enter(clock, "0345");
        Intent questions = next(clock);
        assertEquals(SecurityQuestionsActivity.class.getName(), questions.getComponent().getClassName());
        assertEquals("0345", questions.getStringExtra("password"));
        // The new code reaches the question screen only as an extra and is not saved yet; confirm
        // false marks first-time setup.
        assertFalse(questions.getBooleanExtra("confirm", true));

        SecurityQuestionsActivity security = Robolectric.buildActivity(SecurityQuestionsActivity.class, questions).setup().get();
        ((EditText) security.findViewById(R.id.answer)).setText(" Rex ");
        security.findViewById(R.id.btn_login).performClick();
        assertEquals(InitialActivity.class.getName(), next(security).getComponent().getClassName());
        // Saving happens only once the question is answered: passcode, answer, the default
        // question1 text and welcome are written, and both vault directories are created.
        assertEquals("0345", prefs.getString("passcode", ""));
        assertEquals("rex", prefs.getString("answer", ""));
        assertEquals(security.getString(R.string.question1), prefs.getString("question", ""));
        assertTrue(prefs.getBoolean("welcome", false));
        assertTrue(new File(security.getFilesDir(), "lockerVault").isDirectory());
        assertTrue(new File(security.getFilesDir(), "FVault").isDirectory());
    }

    @Test
    public void realPasscodeOpensVault() {
        userWithPasscode();
        ClockActivity clock = clock(new Intent());
        // The lock-screen tests always press once before entering a code.
        press(clock);
        enter(clock, "0230");
        Intent vault = next(clock);
        assertEquals(InitialActivity.class.getName(), vault.getComponent().getClassName());
        // After launching the vault, the clock finishes itself.
        assertTrue(clock.isFinishing());
    }

    @Test
    public void wrongCodesCountDownThenLockOutAcrossRestart() {
        userWithPasscode();
        // Seeds hacker7_counter at 15 before the activity opens; the tries-left toasts expected
        // below follow from that stored value.
        prefs.edit().putInt("hacker7_counter", 15).commit();
        ClockActivity clock = clock(new Intent());
        press(clock);
        enter(clock, "0345");
        assertEquals("You have 2 tries left", toast());
        enter(clock, "0345");
        assertEquals("You have 1 try left", toast());
        enter(clock, "0345");
        // The third wrong code starts no activity; instead a dialog shows a countdown and the
        // center button becomes disabled.
        assertNull(next(clock));
        Dialog dialog = ShadowDialog.getLatestDialog();
        String text = ((TextView) dialog.findViewById(R.id.text_hacker)).getText().toString();
        // Strips every non-digit from the dialog text and requires the resulting number to exceed
        // 982000.
        assertTrue(text, Integer.parseInt(text.replaceAll("\\D", "")) > 982000);
        assertFalse(clock.findViewById(R.id.clockCenterButton).isEnabled());
        idle(1500);
        // After the idle, hacker_continue is set, and a fresh clock relies on that flag to resume
        // the lockout.
        assertTrue(prefs.getBoolean("hacker_continue", false));

        // A new activity picks the lockout up from stored state: the button stays disabled and
        // hacker_state_counter resumes above 982000.
        ClockActivity again = clock(new Intent());
        idle(1500);
        assertFalse(again.findViewById(R.id.clockCenterButton).isEnabled());
        int left = Integer.parseInt(((TextView) again.findViewById(R.id.hacker_state_counter)).getText().toString());
        assertTrue("resumed at " + left, left > 982000);
    }

    @Test
    public void wrongCodesCountOnAfterBackgroundAndLockoutTimerEndsWithTheClock() throws Exception {
        userWithPasscode();
        // Keeps the controller so the same instance can be driven through lifecycle transitions.
        ActivityController<ClockActivity> controller = Robolectric.buildActivity(ClockActivity.class).setup();
        ClockActivity clock = controller.get();
        idle(500);
        press(clock);
        enter(clock, "0345");
        enter(clock, "0345");
        assertEquals("You have 1 try left", toast());
        // After this background-and-return cycle, one press is enough for the button to end up
        // disabled, showing the two earlier wrong tries were kept.
        controller.pause().stop().restart().start().resume();
        idle(500);
        press(clock);
        assertFalse(clock.findViewById(R.id.clockCenterButton).isEnabled());

        TextView counter = (TextView) clock.findViewById(R.id.hacker_state_counter);
        // Destroys the activity, then lets both real time (Thread.sleep) and looper time pass; the
        // counter text must stay the same, so nothing keeps updating the destroyed clock's view.
        controller.pause().stop().destroy();
        idle(100);
        String left = counter.getText().toString();
        Thread.sleep(1500);
        idle(100);
        assertEquals(left, counter.getText().toString());
    }

    @Test
    public void fakePasscodeIsSetFromSettingsAndOpensDecoyVault() {
        userWithPasscode();
        FakePasswordActivity fake = Robolectric.buildActivity(FakePasswordActivity.class).setup().get();
        // FakePasswordActivity forwards at once to ManageSpaceActivity, which in turn launches the
        // clock with byFake and CHANGE set.
        Intent manage = next(fake);
        assertEquals(ManageSpaceActivity.class.getName(), manage.getComponent().getClassName());
        ManageSpaceActivity hub = Robolectric.buildActivity(ManageSpaceActivity.class, manage).setup().get();
        Intent toClock = next(hub);
        assertTrue(toClock.getBooleanExtra("byFake", false));
        assertTrue(toClock.getBooleanExtra("CHANGE", false));

        ClockActivity clock = clock(toClock);
        assertEquals("Please set your fake password for Decoy Locker", toast());
        // 1010 is refused as a fake code, and the real code 0230 is refused as a duplicate; a
        // valid fake code is entered twice, like a real one.
        enter(clock, "1010");
        assertEquals("Unable to set '1010' as Fake Password", toast());
        enter(clock, "0230");
        assertEquals("Fake password must be different from real password", toast());
        enter(clock, "0915");
        enter(clock, "0915");
        assertEquals("Fake password set successfully", toast());
        assertEquals("0915", prefs.getString("fake_passcode", ""));
        assertTrue(prefs.getBoolean("fake_passcode_enable", false));
        // Success finishes both the clock and the FakePasswordActivity that began the flow.
        assertTrue(clock.isFinishing());
        assertTrue(fake.isFinishing());

        ClockActivity lock = clock(new Intent());
        press(lock);
        // On an ordinary lock screen the fake code opens InitialActivity with fromFake set.
        enter(lock, "0915");
        Intent decoy = next(lock);
        assertEquals(InitialActivity.class.getName(), decoy.getComponent().getClassName());
        assertTrue(decoy.getBooleanExtra("fromFake", false));
    }

    @Test
    public void tenPastTenOffersMailAndSecurityQuestionThenNewPasscode() throws Exception {
        userWithPasscode();
        ClockActivity clock = clock(new Intent());
        press(clock);
        // 1010 on the lock screen opens a recovery dialog; button1 is the mail option, which only
        // toasts while regEmail is unset.
        enter(clock, "1010");
        ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
        assertEquals("Sorry, you did not set any email address to receive the password.", toast());

        prefs.edit().putString("regEmail", "me@example.org").commit();
        File outbox = new File(RuntimeEnvironment.getApplication().getCacheDir(), "outbox");
        // Port 0 makes the server pick a free port; the HTTPS proxy port property is then set to
        // it, and the test expects the app's send to produce outbox/mail-1.txt.
        mail = new PhotoMailServer(0, outbox);
        mail.start();
        System.setProperty("https.proxyPort", String.valueOf(mail.getPort()));
        // A single press brings the recovery dialog back here, with no new code entered.
        press(clock);
        ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
        // The send finishes in real time, so the loop polls up to 200 times, sleeping 50 ms and
        // idling the looper so the result toast can post: about 10 s at most.
        for (int i = 0; i < 200 && !toast().startsWith("Your password has been sent"); i++) {
            Thread.sleep(50);
            idle(10);
        }
        assertEquals("Your password has been sent to me@example.org", toast());
        String sent = new String(Files.readAllBytes(new File(outbox, "mail-1.txt").toPath()), "UTF-8");
        // The mail body must begin with the recipient and the current real passcode.
        assertTrue(sent, sent.startsWith("To: me@example.org\npasscode: 0230\n"));

        press(clock);
        // button2 is the security-question route; its intent carries confirm true, and the screen
        // shows the stored question.
        ShadowDialog.getLatestDialog().findViewById(R.id.button2).performClick();
        Intent confirm = next(clock);
        assertTrue(confirm.getBooleanExtra("confirm", false));
        SecurityQuestionsActivity security = Robolectric.buildActivity(SecurityQuestionsActivity.class, confirm).setup().get();
        assertEquals("Pet?", ((TextView) security.findViewById(R.id.questionSel)).getText().toString());
        EditText answer = (EditText) security.findViewById(R.id.answer);
        answer.setText("cat");
        security.findViewById(R.id.btn_login).performClick();
        assertEquals("SORRY ! Incorrect Answer", toast());
        // A wrong answer is refused; " REX" is then accepted, because the stored answer is
        // compared trimmed and case-insensitively.
        answer.setText(" REX");
        security.findViewById(R.id.btn_login).performClick();
        Intent manage = next(security);
        // From the question screen the flow passes through ManageSpaceActivity, which launches the
        // clock with FromSecurityWay set.
        Intent toClock = next(Robolectric.buildActivity(ManageSpaceActivity.class, manage).setup().get());
        assertTrue(toClock.getBooleanExtra("FromSecurityWay", false));

        ClockActivity change = clock(toClock);
        assertEquals("Please set your new password", toast());
        // On this path no old code is asked for: the new code is entered twice, saved, and the
        // clock then opens the vault.
        enter(change, "0345");
        enter(change, "0345");
        assertEquals("Password updated successfully", toast());
        assertEquals("0345", prefs.getString("passcode", ""));
        assertEquals(InitialActivity.class.getName(), next(change).getComponent().getClassName());
    }

    @Test
    public void settingsChangePasscodeAsksOldCodeFirst() {
        userWithPasscode();
        // With CHANGE alone and no cmpName stored, the hub targets ClockActivityMain.
        Intent manage = new Intent(RuntimeEnvironment.getApplication(), ManageSpaceActivity.class).putExtra("CHANGE", true);
        Intent toClock = next(Robolectric.buildActivity(ManageSpaceActivity.class, manage).setup().get());
        assertEquals(new ComponentName("vault.goldclock", "vault.goldclock.ClockActivityMain"), toClock.getComponent());
        ClockActivity clock = clock(toClock);
        assertEquals("Please repeat your old password and set new Password", toast());
        // The old code must come first: a wrong one is refused, and the right one moves on to
        // entering the new code twice.
        enter(clock, "0345");
        assertEquals("Sorry! Incorrect old password", toast());
        enter(clock, "0230");
        assertEquals("Correct old password! Please set your new password ", toast());
        enter(clock, "0915");
        enter(clock, "0915");
        assertEquals("0915", prefs.getString("passcode", ""));
        assertTrue(clock.isFinishing());
        // Unlike the recovery path, changing the code from settings finishes the clock without
        // starting the vault.
        assertNull(next(clock));
    }
}
