/*
 * Sets up process-wide state at start: keeps the instance for getInstance, loads the shared
 * typeface from tf.ttf into FileUtils, sets FileUtils flags by platform version, sets Glide's view
 * tag id, and creates one interstitial ad that loads the next ad each time it is closed.
 * showInterstitialAd shows the ad only when it is loaded, and the static adsDisabled flag stops
 * both load methods from requesting ads.
 */
package vault.goldclock;

import android.app.Application;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class MyApplication extends Application {

    /**
     * Static switch checked by both load methods; when true no ad is requested, though an ad
     * loaded earlier can still be shown.
     */
    public static boolean adsDisabled = false;

    private static MyApplication instance;
    private InterstitialAd interstitialAd;

    /**
     * @return Application's singleton instance
     */
    public static MyApplication getInstance() {
        return instance;
    }

    /**
     * Does nothing unless an ad is already loaded. If show throws a RuntimeException, the ad
     * object is rebuilt with the given context, gets the same reload-on-close listener and starts
     * loading, so a later call can show it.
     */
    public void showInterstitialAd(Context context) {

        if (interstitialAd == null)
            return;

        if (interstitialAd.isLoaded()) {
            try {
                interstitialAd.show();

            } catch (RuntimeException ex) {
                interstitialAd = new InterstitialAd(context);
                interstitialAd.setAdUnitId(getResources().getString(R.string.intertitial));
                interstitialAd.setAdListener(new AdListener() {
                    // Loads the next ad whenever the ad is closed, so one is ready for the
                    // following show.
                    @Override
                    public void onAdClosed() {
                        loadInterstitialAd();
                        super.onAdClosed();
                    }
                });
                loadInterstitialAd();
            }
        }
    }

    public void loadInterstitialAd() {
        if (!adsDisabled)
            if (interstitialAd != null) {

                AdRequest ar = new AdRequest.Builder().build();
                interstitialAd.loadAd(ar);

            }
    }

    public void preloadInterstitialAd() {
        if (!adsDisabled)
            if (interstitialAd != null) {
                // Requests a new ad only when none is loading, whereas loadInterstitialAd always
                // requests.
                if (!interstitialAd.isLoading()) {

                    AdRequest ar = new AdRequest.Builder().build();
                    interstitialAd.loadAd(ar);

                }
            }
    }


    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        FileUtils.typeface = Typeface.createFromAsset(this.getAssets(),
                "tf.ttf");

        // Set once from the platform version: isScanning on Lollipop and newer, isUpdating only on
        // KitKat, so the two are never both true.
        FileUtils.isScanning=Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        FileUtils.isUpdating=Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT;

        // View tag id used by Glide for its requests
        com.bumptech.glide.request.target.ViewTarget.setTagId(R.id.glide_tag);
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.intertitial));
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                loadInterstitialAd();
                super.onAdClosed();
            }
        });
        loadInterstitialAd();
    }
}
