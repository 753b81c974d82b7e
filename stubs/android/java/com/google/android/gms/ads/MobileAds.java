// Stand-in for the Google Mobile Ads MobileAds entry point: initialize() does nothing, since the
// stand-in SDK never loads an ad.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    private MobileAds() {
    }

    public static void initialize(Context context) {
    }

    public static void initialize(Context context, String applicationCode) {
    }
}
