// Stand-in for Play Billing 2.x AcknowledgePurchaseResponseListener (answer of
// acknowledgePurchase).
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
