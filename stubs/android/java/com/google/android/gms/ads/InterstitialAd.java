// Stand-in for the pre-20 Google Mobile Ads InterstitialAd: loadAd() never loads (the listener
// hears onAdFailedToLoad on the main looper), isLoaded() and isLoading() stay false, show() does nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public final class InterstitialAd {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private AdListener adListener;
    private String adUnitId;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.adListener = listener;
    }

    public AdListener getAdListener() {
        return adListener;
    }

    /** Loads nothing: the failure is already settled, so isLoading() is false at once. */
    public void loadAd(AdRequest request) {
        mainHandler.post(() -> {
            AdListener l = adListener;
            if (l != null) l.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
        });
    }

    public boolean isLoaded() {
        return false;
    }

    public boolean isLoading() {
        return false;
    }

    /** Nothing is loaded, so nothing is shown and no listener callback follows. */
    public void show() {
        Log.d("InterstitialAdStandIn", "show: no ad loaded");
    }
}
