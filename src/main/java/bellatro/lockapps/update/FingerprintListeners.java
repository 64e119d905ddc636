/*
 * Callback interface that reports fingerprint results: success with its CryptoObject, failure,
 * error with code and message, no enrolled fingerprint, or help.
 */
package bellatro.lockapps.update;

import android.hardware.fingerprint.FingerprintManager;

/**
 * Callbacks for fingerprint events.
 */
public class FingerprintListeners {

    public interface FingerprintListener {

        void onSucceeded(FingerprintManager.CryptoObject cryptoObject);

        void onFailed();

        void onError(int errMsgId, String err);

        void onNoFingerprintEnrolled();

        void onHelp();
    }
}
