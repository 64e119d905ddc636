/*
 * Stand-in for the lock-pattern library's security settings (library not served here): where the
 * stored pattern and the encrypter's class name are kept.
 */
package patternlock.security;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the pattern and encrypter class name as strings in a private SharedPreferences file, read
 * back as char arrays or null.
 */
public class PasscodeHelper {

    public static class PasscodeStorage {
        private static final String PREFS = "lockpattern_security";
        private static final String KEY_PATTERN = "pattern";
        private static final String KEY_ENCRYPTER = "encrypter_class";

        private static SharedPreferences prefs(Context context) {
            return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        }

        public static char[] getStoredPasscode(Context context) {
            String value = prefs(context).getString(KEY_PATTERN, null);
            return value == null ? null : value.toCharArray();
        }

        public static void setStoredPasscode(Context context, char[] pattern) {
            prefs(context).edit().putString(KEY_PATTERN, pattern == null ? null : new String(pattern)).commit();
        }

        public static char[] getEncrypterClassName(Context context) {
            String value = prefs(context).getString(KEY_ENCRYPTER, null);
            return value == null ? null : value.toCharArray();
        }
    }
}
