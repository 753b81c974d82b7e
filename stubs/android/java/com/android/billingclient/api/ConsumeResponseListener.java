// Stand-in for Play Billing 2.x ConsumeResponseListener (answer of consumeAsync).
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
