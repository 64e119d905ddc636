/*
 * Stand-in for the lock-pattern library's pattern encrypter interface (library not served here).
 */
package patternlock.security;

import android.content.Context;

import java.util.List;

import bellatro.lockapps.lockpattern.LockPatternView;

public interface PasscodeEncrypter {
    /**
     * The library's interface also declares encrypt.
     */
    List<LockPatternView.Cell> decrypt(Context context, char[] encryptedPattern);
}
