/*
 * Wraps one fingerprint scan: startAuthentication stores the manager, crypto object and listener,
 * creates a fresh CancellationSignal and starts the scan with this object as the system callback.
 * System results are passed on to AuthCallback. The cancelled flag is set by cancelAuthentication
 * and cleared by startAuthentication or resetCancellation, and while it is set, error and success
 * reports are dropped.
 */
package vault.goldclock;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;

@TargetApi(23)
public class FingerprintAuthHandler extends FingerprintManager.AuthenticationCallback {
    private CancellationSignal cancellationSignal;

    FingerprintManager.CryptoObject cryptoObject;
    FingerprintManager fingerprintManager;
    public AuthCallback callback;

    /**
     * Callbacks from FingerprintAuthHandler to the listener
     **/
    public interface AuthCallback {
        void onAuthSuccess();

        void onAuthFailure();
    }

    private boolean cancelled;

    public FingerprintAuthHandler(Context context) {
    }

    public void cancelAuthentication() {
        if (cancellationSignal != null) {
            // Set before cancel() so that the error callback a cancelled scan produces is not
            // passed on as a failure.
            cancelled = true;
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }

    public void startAuthentication(FingerprintManager manager, FingerprintManager.CryptoObject cryptoObject, AuthCallback callback) {
        this.fingerprintManager = manager;
        this.cryptoObject = cryptoObject;
        this.callback = callback;
        cancellationSignal = new CancellationSignal();
        cancelled = false;
        manager.authenticate(cryptoObject, cancellationSignal, 0, this, null);
    }

    public void resetCancellation() {
        cancellationSignal = new CancellationSignal();
        cancelled = false;
    }

    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {
        if (!cancelled) {
            callback.onAuthFailure();
        }
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
    }

    @Override
    public void onAuthenticationFailed() {
        // This path does not check cancelled, so each unrecognised finger is reported while the
        // scan keeps running.
        callback.onAuthFailure();
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        if (!cancelled) {
            callback.onAuthSuccess();
        }
    }
}
