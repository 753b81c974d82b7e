// Stand-in for Play Billing 2.x SkuDetails: a product's details kept as a small JSON object.
// The stand-in BillingClient makes one with a plain made-up USD price for any asked sku.
package com.android.billingclient.api;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    private final String originalJson;
    private final JSONObject json;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        this.originalJson = jsonSkuDetails;
        this.json = new JSONObject(jsonSkuDetails);
    }

    /** Details for a sku the stand-in store "sells": one-time products 0.99, subscriptions 5.99 USD. */
    static SkuDetails forSku(String sku, String type) {
        // The public Play Billing SkuDetails has no factory like this; real details come from
        // Google Play, while here every sku gets fixed prices (990000 micros gives "$0.99",
        // 5990000 gives "$5.99").
        long micros = BillingClient.SkuType.SUBS.equals(type) ? 5_990_000L : 990_000L;
        try {
            JSONObject o = new JSONObject();
            o.put("productId", sku);
            o.put("type", type);
            o.put("price", String.format(Locale.US, "$%.2f", micros / 1_000_000.0));
            o.put("price_amount_micros", micros);
            o.put("price_currency_code", "USD");
            o.put("title", sku);
            o.put("description", sku);
            if (BillingClient.SkuType.SUBS.equals(type)) {
                o.put("subscriptionPeriod", "P1M");
            }
            return new SkuDetails(o.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSku() {
        return json.optString("productId");
    }

    public String getType() {
        return json.optString("type");
    }

    public String getPrice() {
        return json.optString("price");
    }

    public long getPriceAmountMicros() {
        return json.optLong("price_amount_micros");
    }

    public String getPriceCurrencyCode() {
        return json.optString("price_currency_code");
    }

    public String getTitle() {
        return json.optString("title");
    }

    public String getDescription() {
        return json.optString("description");
    }

    public String getSubscriptionPeriod() {
        return json.optString("subscriptionPeriod");
    }

    @Override
    public String toString() {
        return "SkuDetails: " + originalJson;
    }
}
