/*
 * Stand-in for the lock-pattern library's invalid-encrypter exception (library not served here).
 */
package patternlock.security;

public class PasscodeException extends RuntimeException {
    public PasscodeException() {
        super("Invalid pattern encrypter class");
    }
}
