/*
 * Stand-in for the Google Mobile Ads SDK (an ad service, old API), not the real library: it lets
 * the banner code run and serves no ads.
 */
package com.google.android.gms.ads;

/** Told about the lifecycle of a banner; every callback does nothing by default. */
public abstract class AdListener {
    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLeftApplication() {
    }

    public void onAdOpened() {
    }

    public void onAdLoaded() {
    }
}
