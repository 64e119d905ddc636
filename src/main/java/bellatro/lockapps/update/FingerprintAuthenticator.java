/*
 * Wraps one FingerprintManager authentication session at a time. startListening opens a session
 * with a fresh CancellationSignal and this object as callback, and stopListening cancels it. The
 * cancelled flag is shared between these two methods and the callbacks. It separates a cancel
 * asked for here from one made elsewhere, so only the latter reaches the listener.
 */
package bellatro.lockapps.update;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;

/**
 * Listens on the fingerprint sensor and turns FingerprintManager's callbacks into the events of
 * FingerprintListeners.FingerprintListener. An error caused by the system cancelling the
 * listening is reported with code 566, so the listener can start listening again.
 */
@TargetApi(23)
public class FingerprintAuthenticator extends FingerprintManager.AuthenticationCallback {

    public static final int ERROR_RESTART = 566;

    private Context context;
    private FingerprintListeners.FingerprintListener listener;
    private CancellationSignal cancellationSignal;
    private boolean cancelled;

    private FingerprintAuthenticator(Context context, FingerprintListeners.FingerprintListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public static FingerprintAuthenticator create(Context context, FingerprintListeners.FingerprintListener listener) {
        return new FingerprintAuthenticator(context, listener);
    }

    /**
     * Uses the given context's service, not the stored context. Returns true only when the service
     * exists and reports hardware.
     */
    public boolean isAvailable(Context context) {
        FingerprintManager manager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
        return manager != null && manager.isHardwareDetected();
    }

    public void startListening() {
        FingerprintManager manager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
        if (manager == null || !manager.isHardwareDetected())
            return;
        // With hardware but no enrolled finger, the listener is told and no session is opened.
        if (!manager.hasEnrolledFingerprints()) {
            listener.onNoFingerprintEnrolled();
            return;
        }
        // A new signal is made per session because stopListening drops the old one. cancelled is
        // reset so this session's callbacks pass through.
        cancellationSignal = new CancellationSignal();
        cancelled = false;
        manager.authenticate(null, cancellationSignal, 0, this, null);
    }

    public void stopListening() {
        if (cancellationSignal != null) {
            // The flag is set before cancel() so that the cancellation error which follows is
            // dropped by onAuthenticationError. A second call finds the signal null and does
            // nothing.
            cancelled = true;
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }

    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {
        if (cancelled)
            return;
        // A cancel not asked for through stopListening arrives with cancelled false and is
        // reported as ERROR_RESTART (566). All other codes pass through unchanged.
        if (errMsgId == FingerprintManager.FINGERPRINT_ERROR_CANCELED)
            listener.onError(ERROR_RESTART, "" + errString);
        else
            listener.onError(errMsgId, "" + errString);
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        listener.onHelp();
    }

    @Override
    public void onAuthenticationFailed() {
        listener.onFailed();
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        if (!cancelled)
            listener.onSucceeded(result.getCryptoObject());
    }
}
