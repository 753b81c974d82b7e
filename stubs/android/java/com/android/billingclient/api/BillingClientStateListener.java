// Stand-in for Play Billing 2.x BillingClientStateListener: told when startConnection finishes
// or the (pretend) service goes away.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
