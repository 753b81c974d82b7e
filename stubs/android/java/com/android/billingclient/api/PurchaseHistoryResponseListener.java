// Stand-in for Play Billing 2.x PurchaseHistoryResponseListener (answer of
// queryPurchaseHistoryAsync).
package com.android.billingclient.api;

import java.util.List;

public interface PurchaseHistoryResponseListener {
    void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> purchaseHistoryRecordList);
}
