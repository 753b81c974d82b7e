/*
 * Logs one purchase to the Facebook app events logger twice: once as the standard purchase event
 * with amount and currency, and once as a custom-named event carrying the same item parameter.
 */
package com.welratec.android.facebook;

import android.content.Context;
import android.os.Bundle;

import com.facebook.appevents.AppEventsLogger;

import java.math.BigDecimal;
import java.util.Currency;

public class FacebookEvents {

    public static void logPurchase(Context context, String itemType, double purchaseAmount, String currencyCode) {
        AppEventsLogger logger = AppEventsLogger.newLogger(context);
        Bundle params = new Bundle();
        params.putString("fb_content_id", itemType);
        logger.logPurchase(new BigDecimal(purchaseAmount), Currency.getInstance(currencyCode), params);
        logger.logEvent("fb_mobile_purchase_custom", params);
    }
}
