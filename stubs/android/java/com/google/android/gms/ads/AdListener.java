// Stand-in for the Google Mobile Ads (pre-20) AdListener: an ad's life-cycle callbacks, all empty
// by default. With the stand-in SDK only onAdFailedToLoad(int) is ever called.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdClicked() {
    }

    public void onAdImpression() {
    }

    public void onAdLeftApplication() {
    }

    public void onAdClosed() {
    }
}
