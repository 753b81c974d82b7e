/*
 * Drives Google Play Billing for one activity. The constructor builds a client with this object as
 * the purchase listener, then connects and reports the setup code to the owner's listener.
 * buyProduct and subscribe look up product details, record the price and currency, and launch the
 * purchase screen. The outcome arrives in onPurchasesUpdated, which forwards the last purchase's
 * receipt and logs an OK purchase to Facebook. The current product id, token, price and currency
 * are shared across these calls, so each result is paired with the most recent request; release
 * drops the listener and ends the connection.
 */
package com.welratec.android.billing;

import android.app.Activity;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.util.Consumer;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.welratec.android.facebook.FacebookEvents;

import io.reactivex.functions.Action;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class BillingManager implements PurchasesUpdatedListener {
    /**
     * Product id strings sent to the store; the subscription id is the one subscribe() uses by
     * default.
     */
    public static final String SKY_VIBE = "com.welratec.android.vibe";
    public static final String SKY_LOW = "com.welratec.android.question3";
    public static final String SKY_SUBSCRIPTION_6 = "com.welratec.android.premium.6";
    private static final String TAG = BillingManager.class.getSimpleName();
    private final BillingClient mBillingClient;
    /**
     * Set true when setup finishes, whatever its code, and false on disconnect.
     */
    public boolean mIsServiceConnected;
    /**
     * Last setup response code, stored only after the setup action has already run.
     */
    private int mBillingClientResponseCode;
    private final Activity mActivity;
    private BillingUpdatesListener mBillingUpdatesListener;
    /**
     * Token of the most recently reported purchase; consumeLastProduct consumes it and then clears
     * it.
     */
    private String currentPurchaseToken;
    /**
     * Product id of the current request, also sent with later purchase results.
     */
    private String currentSky;

    //for analytics
    private double currentPrice;
    /**
     * Price and currency from the last details lookup, sent with the Facebook purchase event.
     */
    private String currentCurrency;

    /**
     * Owner callbacks: a purchase result with code, receipt JSON and product id, and the setup
     * result.
     */
    public interface BillingUpdatesListener {
        void onPurchasesUpdated(int code, JSONObject object, String sku);
        void onBillingClientSetupFinished(BillingManager manager, int code);
    }

    public BillingManager(Activity activity, BillingUpdatesListener updatesListener) {
        mActivity = activity;
        mBillingUpdatesListener = updatesListener;
        mBillingClient = BillingClient.newBuilder(activity)
                .enablePendingPurchases()
                .setListener(this)
                .build();
        // The setup code is forwarded even when it is not OK; the listener is rechecked in case
        // release ran first.
        startServiceConnection(integer -> {
            if (mBillingUpdatesListener != null)
                mBillingUpdatesListener.onBillingClientSetupFinished(this, integer);
        });
    }

    private void startServiceConnection(final Consumer<Integer> executeOnSuccess) {
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Log.d(TAG, "Setup finished. Response code: " + billingResult.getResponseCode());
                mIsServiceConnected = true;
                // Despite the parameter's name, the action runs for every response code, not only
                // success.
                if (executeOnSuccess != null) {
                    executeOnSuccess.accept(billingResult.getResponseCode());
                }
                mBillingClientResponseCode = billingResult.getResponseCode();
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.d(TAG, "onBillingServiceDisconnected: ");
                mIsServiceConnected = false;
            }
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {
        Log.d(TAG, "onPurchasesUpdated: ");
        Log.d(TAG, "onPurchasesUpdated: purchases " + purchases);
        // This block only logs; a null or empty list is handled below.
        if (purchases != null){
            Log.d(TAG, "onPurchasesUpdated: purchases.size() " + purchases.size());
            for (Purchase tempPurchase : purchases) {
                Log.d(TAG, "onPurchasesUpdated: getOriginalJson " + tempPurchase.getOriginalJson());
                Log.d(TAG, "onPurchasesUpdated: getPurchaseToken " + tempPurchase.getPurchaseToken());
            }
        }
        // the last purchase in the list is the one reported
        Purchase purchase = null;
        ReceiptModel receipt = null;
        if (purchases != null && purchases.size() > 0) {
            purchase = purchases.get(purchases.size() - 1);
        }
        // With no purchase, the receipt stays null and currentSky keeps the id from the last buy
        // or subscribe call.
        if (purchase != null) {
            receipt = new ReceiptModel(purchase.getOriginalJson(), purchase.getSignature());
            currentPurchaseToken = purchase.getPurchaseToken();
            currentSky = purchase.getSku();
        }
        Log.d(TAG, "onPurchasesUpdated: response code = " + billingResult.getResponseCode());

        if (mBillingUpdatesListener != null) {
            mBillingUpdatesListener.onPurchasesUpdated(billingResult.getResponseCode()
                    , receipt != null ? receipt.toObject() : null, currentSky);
        }

        // Only OK is logged, with the last recorded price and currency; before any lookup these
        // are 0.0 and null.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            FacebookEvents.logPurchase(mActivity, currentSky, currentPrice, currentCurrency);
        }
    }

    public void release() {
        Log.d(TAG, "release: ");
        try {
            // Clearing the listener first keeps the null-checked callbacks from reaching the owner
            // after release.
            mBillingUpdatesListener = null;
            mBillingClient.endConnection();
        } catch (IllegalArgumentException ignore) {

        }
    }


    public void buyProduct(String sky) {
        Log.d(TAG, "buyProduct: ");
        // Stored before the async lookup, so error reports and the later purchase result carry
        // this id.
        currentSky = sky;
        mBillingClient.querySkuDetailsAsync(SkuDetailsParams.newBuilder()
                        .setSkusList(Collections.singletonList(sky)).setType(BillingClient.SkuType.INAPP).build()
                , (billingResult, skuDetailsList) -> {
                    Log.d(TAG, "buyProduct: " + billingResult.getResponseCode() + " " + skuDetailsList);
                    // OK with at least one detail launches the flow; anything else goes to the
                    // listener with no product id.
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && !skuDetailsList.isEmpty()) {
                        SkuDetails skuDetails = skuDetailsList.get(0);
                        BillingFlowParams purchaseParams = BillingFlowParams.newBuilder()
                                .setSkuDetails(skuDetails)
                                .build();
                        // The price arrives in micros, so 4990000 becomes 4.99.
                        currentPrice = ((double) skuDetails.getPriceAmountMicros())/1000000;
                        currentCurrency = skuDetails.getPriceCurrencyCode();
                        Log.d(TAG, "sku = " + purchaseParams.getSku());
                        Log.d(TAG, "account id = " + purchaseParams.getAccountId());
                        Log.d(TAG, "getReplaceSkusProration = " + purchaseParams.getReplaceSkusProrationMode());
                        int responceCode = mBillingClient.launchBillingFlow(mActivity, purchaseParams)
                                .getResponseCode();
                        Log.d(TAG, "responceCode = " + responceCode + " mBillingUpdatesListener " + mBillingUpdatesListener);
                        // An owned item is consumed from history instead of reported, so it can be
                        // bought again. On OK the result arrives later through onPurchasesUpdated.
                        if (responceCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                            consumeAllProducts();
                        } else if (responceCode != BillingClient.BillingResponseCode.OK) {
                            if (mBillingUpdatesListener != null)
                                mBillingUpdatesListener.onPurchasesUpdated(responceCode, null, currentSky);
                        }
                        Log.d(TAG, "buyProduct: responseCode " + responceCode);
                    } else {
                        mBillingUpdatesListener.onPurchasesUpdated(billingResult.getResponseCode(), null, null);
                    }
                });
    }

    private void consumeProduct(String purchaseToken, Action onSuccess) {
        Log.d(TAG, "consumeProduct: " + purchaseToken);
        ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build();

        // The result code is only logged: onSuccess runs on every completion, and its exceptions
        // are printed rather than thrown.
        mBillingClient.consumeAsync(consumeParams, (responseCode, outToken) -> {
            Log.d(TAG, "Consume responseCode = " + responseCode);
            Log.d(TAG, "consumeProduct: token = " + outToken);
            try {
                onSuccess.run();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    public void consumeLastProduct() {
        // With no recorded token, every purchase in the INAPP history is consumed instead.
        if (currentPurchaseToken == null) {
            consumeAllProducts();
        } else {
            consumeProduct(currentPurchaseToken, () -> {
                // The token is cleared only once the consume call has completed.
                currentPurchaseToken = null;
            });
        }
    }

    private void consumeAllProducts() {
        // Consumes each history token in turn, ignoring the query's result code and every consume
        // result.
        mBillingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP, (billingResult, histPurchases) -> {
            if (histPurchases != null){
                Log.d(TAG, "onPurchaseHistoryResponse: purchases.size() " + histPurchases.size());
                for (PurchaseHistoryRecord tempPurchase : histPurchases) {
                    Log.d(TAG, "onPurchasesUpdated: getOriginalJson " + tempPurchase.getOriginalJson());
                    Log.d(TAG, "onPurchasesUpdated: getPurchaseToken " + tempPurchase.getPurchaseToken());
                }
                if (histPurchases.size() > 0) {
                    for (PurchaseHistoryRecord histPurchase : histPurchases) {
                        consumeProduct(histPurchase.getPurchaseToken(), () -> {});
                    }
                }
            }
        });
    }

    public void subscribe(String sky) {
        Log.d(TAG, "subscribe: ");
        currentSky = sky;
        // Works like buyProduct but for subscriptions, and an empty details list is reported as
        // ERROR.
        mBillingClient.querySkuDetailsAsync(SkuDetailsParams.newBuilder()
                        .setSkusList(Collections.singletonList(sky)).setType(BillingClient.SkuType.SUBS).build()
                , (billingResult, skuDetailsList) -> {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        if (!skuDetailsList.isEmpty()) {
                            SkuDetails skuDetails = skuDetailsList.get(0);
                            BillingFlowParams purchaseParams = BillingFlowParams.newBuilder()
                                    .setSkuDetails(skuDetails)
                                    .build();
                            currentPrice = ((double) skuDetails.getPriceAmountMicros())/1000000;
                            currentCurrency = skuDetails.getPriceCurrencyCode();
                            int responceCode = mBillingClient.launchBillingFlow(mActivity, purchaseParams).getResponseCode();
                            // Only a disconnected service is reported here; other launch codes are
                            // just logged, and OK results come through onPurchasesUpdated.
                            if (responceCode == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
                                mBillingUpdatesListener.onPurchasesUpdated(responceCode, null, null);
                            }
                            Log.d(TAG, "responceCode = " + responceCode);
                        } else {
                            mBillingUpdatesListener.onPurchasesUpdated(BillingClient.BillingResponseCode.ERROR, null, null);
                        }
                    } else {
                        mBillingUpdatesListener.onPurchasesUpdated(billingResult.getResponseCode(), null, null);
                    }

                });
    }

    public void subscribe() {
        subscribe(SKY_SUBSCRIPTION_6);
    }

    /**
     * Checks the client's subscription purchases synchronously; any PURCHASED one gives true,
     * while pending ones do not count.
     */
    public boolean isSubscriptionValid() {
        Purchase.PurchasesResult result = mBillingClient.queryPurchases(BillingClient.SkuType.SUBS);
        List<Purchase> purchases = result.getPurchasesList();
        if (purchases == null) {
            return false;
        }
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a temporary manager, answers once setup finishes, then releases it. Because &&
     * short-circuits, a failed setup answers false without querying purchases.
     */
    public static void checkSubscription(Activity activity, Consumer<Boolean> valid) {
        new BillingManager(activity, new BillingUpdatesListener() {
            @Override
            public void onPurchasesUpdated(int code, JSONObject object, String sku) {
            }

            @Override
            public void onBillingClientSetupFinished(BillingManager manager, int code) {
                valid.accept(code == BillingClient.BillingResponseCode.OK && manager.isSubscriptionValid());
                manager.release();
            }
        });
    }
}
