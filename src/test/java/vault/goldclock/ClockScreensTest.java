/*
 * Exercises the clock's fingerprint unlock, the alarm switch, the recovery email screen,
 * security-question editing and the ManageSpaceActivity launcher under Robolectric. It reuses
 * ClockPasscodeTest's static helpers to build the clock, drag hands, idle the looper and read
 * toasts and started intents. setUp seeds a user with real code 0230, so every test starts past
 * first-run setup. The fingerprint tests install an in-memory AndroidKeyStore provider
 * (TestKeyStoreProvider with Generator and Store) plus a SunJCE cipher alias, and remove both in
 * finally blocks so the JVM-wide security setup doesn't leak into later tests. A static key map
 * shared by these classes lets keys made through Generator be read back through Store.
 */
package vault.goldclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static vault.goldclock.ClockPasscodeTest.clock;
import static vault.goldclock.ClockPasscodeTest.drag;
import static vault.goldclock.ClockPasscodeTest.idle;
import static vault.goldclock.ClockPasscodeTest.next;
import static vault.goldclock.ClockPasscodeTest.toast;

import android.app.AlarmManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.preference.PreferenceManager;
import android.security.keystore.KeyGenParameterSpec;
import android.widget.EditText;
import android.widget.TextView;

import com.receiver.AlarmReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * The clock's other jobs: fingerprint unlock, the alarm, the recovery email and question screens,
 * and the ManageSpaceActivity hub.
 */
@RunWith(RobolectricTestRunner.class)
public class ClockScreensTest {
    Application app;
    SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // commit writes synchronously, so the activity built in each test reads these values.
        prefs.edit().putString("passcode", "0230").putBoolean("security", true).putBoolean("security_exist", true).commit();
    }

    @Test
    public void fingerprintOpensVaultOnlyWhileClockIsShown() {
        // Security providers are JVM-wide, so whatever is added here is removed in finally, even
        // when the check fails.
        Security.addProvider(new TestKeyStoreProvider());
        // Adds an alias so the AES/CBC/PKCS7Padding transformation name resolves on SunJCE, which
        // does not list it.
        Security.getProvider("SunJCE").put("Alg.Alias.Cipher.AES/CBC/PKCS7Padding", "AES");
        try {
            fingerprintUnlock();
        } finally {
            Security.removeProvider("AndroidKeyStore");
            Security.getProvider("SunJCE").remove("Alg.Alias.Cipher.AES/CBC/PKCS7Padding");
        }
    }

    @Test
    public void fingerprintLockoutErrorIsToldToTheClock() {
        Security.addProvider(new TestKeyStoreProvider());
        Security.getProvider("SunJCE").put("Alg.Alias.Cipher.AES/CBC/PKCS7Padding", "AES");
        try {
            prefs.edit().putBoolean("isFinger", true).commit();
            // Sensor, keyguard and permission are set up as in fingerprintUnlock, so the clock
            // creates its fingerprintHandler.
            ShadowFingerprintManager sensor = Shadow.extract(app.getSystemService(Context.FINGERPRINT_SERVICE));
            sensor.setIsHardwareDetected(true);
            sensor.setDefaultFingerprints(1);
            shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setIsKeyguardSecure(true);
            shadowOf(app).grantPermissions("android.permission.USE_FINGERPRINT");
            ClockActivity clock = clock(new Intent());
            // Calls the handler directly with the lockout error code; the clock must respond with
            // a 100 ms vibration.
            clock.fingerprintHandler.onAuthenticationError(FingerprintManager.FINGERPRINT_ERROR_LOCKOUT, "Too many attempts.");
            assertEquals(100L, shadowOf(clock.vibrator).getMilliseconds());
        } finally {
            Security.removeProvider("AndroidKeyStore");
            Security.getProvider("SunJCE").remove("Alg.Alias.Cipher.AES/CBC/PKCS7Padding");
        }
    }

    void fingerprintUnlock() {
        // Turns on the fingerprint preference and makes the device report hardware, one enrolled
        // finger, a secure keyguard and the USE_FINGERPRINT permission.
        prefs.edit().putBoolean("isFinger", true).commit();
        FingerprintManager fingerprints = (FingerprintManager) app.getSystemService(Context.FINGERPRINT_SERVICE);
        ShadowFingerprintManager sensor = Shadow.extract(fingerprints);
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setIsKeyguardSecure(true);
        shadowOf(app).grantPermissions("android.permission.USE_FINGERPRINT");

        // The first clock shows the fingerprint toast and is then paused and stopped.
        ActivityController<ClockActivity> left = Robolectric.buildActivity(ClockActivity.class).setup();
        assertEquals("you can use your fingerprint too!", toast());
        left.pause().stop();
        try {
            // The shadow throws IllegalStateException when no authentication is pending, so
            // reaching the catch shows the stopped clock gave up listening; it must also not have
            // started the vault.
            sensor.authenticationSucceeds();
            fail("the clock left behind still listens to the sensor");
        } catch (IllegalStateException cancelled) {
            assertNull(next(left.get()));
        }

        // A fresh, resumed clock listens again, and a successful scan opens InitialActivity.
        ClockActivity clock = clock(new Intent());
        sensor.authenticationSucceeds();
        assertEquals(InitialActivity.class.getName(), next(clock).getComponent().getClassName());
    }

    @Test
    public void alarmHandSchedulesReceiverAndSwitchOffCancelsIt() throws Exception {
        ClockActivity clock = clock(new Intent());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Switching the alarm on shows clockAlarmView; the drag that follows sets the alarm hand.
        clock.findViewById(R.id.alarmClick).performClick();
        idle(500);
        assertTrue(clock.findViewById(R.id.clockAlarmView).getVisibility() == android.view.View.VISIBLE);
        // At 6 degrees per minute, 90 degrees gives 15, the value_alarm expected after the 1500 ms
        // idle.
        drag(clock, 0, 90);
        idle(1500);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertNotNull(alarm);
        // The pending intent targets AlarmReceiver with action ON; sending it plays the part of
        // the alarm going off.
        Intent ring = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(AlarmReceiver.class.getName(), ring.getComponent().getClassName());
        assertEquals("ON", ring.getAction());
        assertEquals(15.0F, prefs.getFloat("value_alarm", 0), 0.01F);
        assertEquals(1, prefs.getInt("trigger_alarm", 0));
        alarm.operation.send();
        idle(100);

        // the clock is closed and opened again: the alarm comes back on, and can still be switched off
        ClockActivity again = clock(new Intent());
        // The reopened clock reads the alarm state back, so the switch starts out checked.
        assertTrue(((android.support.v7.widget.SwitchCompat) again.findViewById(R.id.alarmClick)).isChecked());
        // Switching off cancels the scheduled alarm, resets trigger_alarm to 0 and sends an OFF
        // broadcast, which is checked as the last broadcast sent.
        again.findViewById(R.id.alarmClick).performClick();
        idle(500);
        assertNull(alarms.peekNextScheduledAlarm());
        assertEquals(0, prefs.getInt("trigger_alarm", 1));
        Intent off = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("OFF", off.getAction());
    }

    @Test
    public void recoveryEmailIsCheckedBeforeSaving() {
        SetEmailActivity activity = Robolectric.buildActivity(SetEmailActivity.class).setup().get();
        EditText email = (EditText) activity.findViewById(R.id.editText1);
        // An invalid address gets a toast and nothing is saved; a valid address wrapped in spaces
        // is trimmed, saved as regEmail, and the screen finishes.
        email.setText("not an address");
        shadowOf(activity).clickMenuItem(R.id.item_save);
        assertEquals("Please enter valid mail address", toast());
        assertEquals("", prefs.getString("regEmail", ""));
        email.setText(" me@example.org ");
        shadowOf(activity).clickMenuItem(R.id.item_save);
        assertEquals("me@example.org", prefs.getString("regEmail", ""));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void securityQuestionIsChangedFromSettings() {
        // fromReset together with fromSetting puts the screen into change mode, which shows as the
        // Change button label.
        Intent intent = new Intent(app, SecurityQuestionsActivity.class).putExtra("fromReset", true).putExtra("fromSetting", true);
        SecurityQuestionsActivity activity = Robolectric.buildActivity(SecurityQuestionsActivity.class, intent).setup().get();
        assertEquals("Change", ((TextView) activity.findViewById(R.id.btn_login)).getText().toString());
        ((EditText) activity.findViewById(R.id.custom_question)).setText("Best friend?");
        // A custom question with an empty answer is refused. The answer is then stored
        // lower-cased, the passcode is left as it was, and no activity is started.
        activity.findViewById(R.id.btn_login).performClick();
        assertEquals("Invalid answer!", toast());
        ((EditText) activity.findViewById(R.id.answer)).setText("Ann");
        activity.findViewById(R.id.btn_login).performClick();
        assertEquals("Successfully Change Question & Answer", toast());
        assertEquals("Best friend?", prefs.getString("question", ""));
        assertEquals("ann", prefs.getString("answer", ""));
        assertEquals("0230", prefs.getString("passcode", ""));
        assertNull(next(activity));
    }

    @Test
    public void manageSpaceBringsBackChosenClockWithItsExtras() {
        // cmpName decides which clock component the hub launches; CHANGE and FromSecurityWay are
        // passed on, and byFake is present and false.
        prefs.edit().putString("cmpName", "vault.goldclock.ClockActivityNews").commit();
        Intent intent = new Intent(app, ManageSpaceActivity.class).putExtra("FromSecurityWay", true).putExtra("CHANGE", true);
        ManageSpaceActivity hub = Robolectric.buildActivity(ManageSpaceActivity.class, intent).setup().get();
        Intent toClock = next(hub);
        assertEquals("vault.goldclock.ClockActivityNews", toClock.getComponent().getClassName());
        assertTrue(toClock.getBooleanExtra("CHANGE", false));
        assertFalse(toClock.getBooleanExtra("byFake", true));
        assertTrue(toClock.getBooleanExtra("FromSecurityWay", false));
        assertTrue(hub.isFinishing());
    }

    /** Test-only "AndroidKeyStore" provider: the JVM has no device key store. */
    public static class TestKeyStoreProvider extends Provider {
        /**
         * Static and shared by every Generator and Store instance, so a key made through
         * KeyGenerator.getInstance is later found through KeyStore.getInstance under the same
         * alias.
         */
        static final Map<String, Key> keys = new HashMap<>();

        public TestKeyStoreProvider() {
            super("AndroidKeyStore", "1.0", "keys kept in memory for tests");
            put("KeyStore.AndroidKeyStore", Store.class.getName());
            put("KeyGenerator.AES", Generator.class.getName());
        }
    }

    /**
     * Records each generated key under the alias taken from the KeyGenParameterSpec passed to
     * init; the other init variants leave alias null.
     */
    public static class Generator extends KeyGeneratorSpi {
        String alias;

        protected void engineInit(SecureRandom random) {}

        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
            // Requires a KeyGenParameterSpec; any other spec type fails the cast.
            alias = ((KeyGenParameterSpec) params).getKeystoreAlias();
        }

        protected void engineInit(int keysize, SecureRandom random) {}

        protected SecretKey engineGenerateKey() {
            SecretKey key = new SecretKeySpec(new byte[16], "AES");
            // A key generated again under the same alias replaces the earlier one in the map.
            TestKeyStoreProvider.keys.put(alias, key);
            return key;
        }
    }

    /**
     * Backs the AndroidKeyStore name with the shared map: lookups, aliases and size read from it,
     * while writes, deletes, certificates and store do nothing or return null.
     */
    public static class Store extends KeyStoreSpi {
        public Key engineGetKey(String alias, char[] password) {
            return TestKeyStoreProvider.keys.get(alias);
        }

        public Certificate[] engineGetCertificateChain(String alias) { return null; }

        public Certificate engineGetCertificate(String alias) { return null; }

        public Date engineGetCreationDate(String alias) { return null; }

        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {}

        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {}

        public void engineSetCertificateEntry(String alias, Certificate cert) {}

        public void engineDeleteEntry(String alias) {}

        public Enumeration<String> engineAliases() { return Collections.enumeration(TestKeyStoreProvider.keys.keySet()); }

        public boolean engineContainsAlias(String alias) { return TestKeyStoreProvider.keys.containsKey(alias); }

        public int engineSize() { return TestKeyStoreProvider.keys.size(); }

        /**
         * An alias is a key entry exactly when the map holds it; nothing is ever a certificate
         * entry.
         */
        public boolean engineIsKeyEntry(String alias) { return engineContainsAlias(alias); }

        public boolean engineIsCertificateEntry(String alias) { return false; }

        public String engineGetCertificateAlias(Certificate cert) { return null; }

        public void engineStore(OutputStream stream, char[] password) {}

        /**
         * Loading does nothing, so KeyStore.load(null) succeeds and leaves the map as it is.
         */
        public void engineLoad(InputStream stream, char[] password) {}
    }
}
