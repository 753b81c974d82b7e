/*
 * Static helpers around Firebase Analytics; the private constructor blocks instantiation. Each
 * logging call fetches the FirebaseAnalytics instance for the given context, and the event name is
 * also stored as the ITEM_NAME parameter.
 */
package com.welratec.android.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class FirebaseUtils {

    private FirebaseUtils() {
    }

    /**
     * Builds the same bundle that logSimpleEvent builds inline, but only returns it, without
     * logging anything.
     */
    public static Bundle createSimpleEventBundle(String eventName) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, eventName);
        return bundle;
    }

    public static void logSimpleEvent(Context context, String eventName) {
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, eventName);
        firebaseAnalytics.logEvent(eventName, bundle);
    }

    public static void setCurrentScreen(Activity activity, String screenName, String screenClass) {
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(activity);
        firebaseAnalytics.setCurrentScreen(activity, screenName, screenClass); // Set our current screen to firebase
    }
}
