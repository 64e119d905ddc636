/*
 * Stand-in for Google Mobile Ads' AdListener (play-services-ads is not served here): the ad
 * events a listener may override. Since no ad ever arrives, none of them is called.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }
}
