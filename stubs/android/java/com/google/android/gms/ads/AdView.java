// Stand-in for the Google Mobile Ads banner AdView: an empty FrameLayout usable in layouts whose
// loadAd() never loads; the listener hears onAdFailedToLoad(ERROR_CODE_NO_FILL) on the main looper.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private AdListener adListener;
    private String adUnitId;
    private String adSize;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (attrs != null) {
            // ads:adUnitId / ads:adSize, read by name whatever the namespace prefix
            for (int i = 0; i < attrs.getAttributeCount(); i++) {
                String name = attrs.getAttributeName(i);
                if ("adUnitId".equals(name)) adUnitId = attrs.getAttributeValue(i);
                else if ("adSize".equals(name)) adSize = attrs.getAttributeValue(i);
            }
        }
    }

    public void setAdListener(AdListener listener) {
        this.adListener = listener;
    }

    public AdListener getAdListener() {
        return adListener;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    /** The ad size named in the layout (the stand-in keeps it only as text). */
    public String getAdSizeName() {
        return adSize;
    }

    /** Loads nothing: the current listener is told the load failed (no fill). */
    public void loadAd(AdRequest request) {
        mainHandler.post(() -> {
            AdListener l = adListener;
            if (l != null) l.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
        });
    }

    public boolean isLoading() {
        return false;
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        adListener = null;
    }
}
