// Stand-in for the Play Billing 2.x BillingClient: no store behind it. It answers UNPAID (skus get a
// made-up price, no purchases, a purchase attempt ends USER_CANCELED) unless a test sets BillingClient.paid.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingClient {
    private static final String TAG = "BillingClientStandIn";

    /**
     * Test switch, off by default and set by nothing in the app. While it is true, launchBillingFlow
     * delivers an OK purchase of the asked sku, queryPurchases / queryPurchaseHistoryAsync report the
     * purchases made, and consumeAsync removes a consumed one. While false, every purchase attempt
     * ends with {@link BillingResponseCode#USER_CANCELED} and no purchase is ever found.
     */
    public static volatile boolean paid = false;

    /** Purchases made while {@link #paid} was on, shared by every client of the process. */
    private static final List<Entry> OWNED = new ArrayList<>();
    /** Every purchase made while {@link #paid} was on, consumed or not. */
    private static final List<Entry> HISTORY = new ArrayList<>();
    private static int orderCounter;

    /** Test helper: forgets every purchase the stand-in store has made. */
    public static void clearPurchases() {
        synchronized (OWNED) {
            OWNED.clear();
            HISTORY.clear();
        }
    }

    public static final class BillingResponseCode {
        public static final int SERVICE_TIMEOUT = -3;
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {
        }
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";

        private SkuType() {
        }
    }

    private static final int DISCONNECTED = 0;
    private static final int CONNECTING = 1;
    private static final int CONNECTED = 2;
    private static final int CLOSED = 3;

    private final Context context;
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile int state = DISCONNECTED;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.purchasesUpdatedListener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            if (context == null) {
                throw new IllegalArgumentException("Please provide a valid Context.");
            }
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            return new BillingClient(context, listener);
        }
    }

    private static BillingResult result(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }

    private static BillingResult disconnected() {
        return result(BillingResponseCode.SERVICE_DISCONNECTED, "Billing client is not connected.");
    }

    /** Runs a callback on the main looper later, unless the client has been closed by then. */
    private void post(Runnable r) {
        mainHandler.post(() -> {
            if (state != CLOSED) r.run();
        });
    }

    public boolean isReady() {
        return state == CONNECTED;
    }

    /** Connects on the next turn of the main looper; the setup always finishes OK. */
    public void startConnection(final BillingClientStateListener listener) {
        if (state == CLOSED) {
            mainHandler.post(() -> listener.onBillingSetupFinished(
                    result(BillingResponseCode.DEVELOPER_ERROR, "Client was already closed.")));
            return;
        }
        if (state == DISCONNECTED) state = CONNECTING;
        post(() -> {
            state = CONNECTED;
            listener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
        });
    }

    public void endConnection() {
        state = CLOSED;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        if (!isReady()) {
            post(() -> listener.onSkuDetailsResponse(disconnected(), null));
            return;
        }
        String type = params.getSkuType();
        if (type == null || type.isEmpty()) {
            post(() -> listener.onSkuDetailsResponse(
                    result(BillingResponseCode.DEVELOPER_ERROR, "SKU type must be set."), null));
            return;
        }
        final List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.getSkusList()) {
            details.add(SkuDetails.forSku(sku, type));
        }
        post(() -> listener.onSkuDetailsResponse(result(BillingResponseCode.OK, ""), details));
    }

    /**
     * Returns OK when the flow "opens"; the outcome reaches the PurchasesUpdatedListener on the main
     * looper: USER_CANCELED unless {@link #paid} is on, then OK with the new purchase.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!isReady()) return disconnected();
        final SkuDetails details = params == null ? null : params.getSkuDetails();
        if (details == null) {
            return result(BillingResponseCode.DEVELOPER_ERROR, "No SkuDetails given.");
        }
        if (!paid) {
            Log.d(TAG, "launchBillingFlow: unpaid, purchase of " + details.getSku() + " is cancelled");
            post(() -> purchasesUpdatedListener.onPurchasesUpdated(
                    result(BillingResponseCode.USER_CANCELED, "Purchase cancelled (billing stand-in)."), null));
            return result(BillingResponseCode.OK, "");
        }
        final Purchase purchase;
        synchronized (OWNED) {
            for (Entry e : OWNED) {
                if (e.purchase.getSku().equals(details.getSku())) {
                    return result(BillingResponseCode.ITEM_ALREADY_OWNED, "Item is already owned.");
                }
            }
            purchase = makePurchase(details.getSku(), details.getType());
            OWNED.add(new Entry(details.getType(), purchase));
            HISTORY.add(new Entry(details.getType(), purchase));
        }
        Log.d(TAG, "launchBillingFlow: paid, purchase " + purchase.getOriginalJson());
        post(() -> purchasesUpdatedListener.onPurchasesUpdated(
                result(BillingResponseCode.OK, ""), Collections.singletonList(purchase)));
        return result(BillingResponseCode.OK, "");
    }

    /** Synchronous: the purchases owned now, which are none unless {@link #paid} is on. */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!isReady()) return new Purchase.PurchasesResult(disconnected(), null);
        List<Purchase> list = new ArrayList<>();
        if (paid) {
            synchronized (OWNED) {
                for (Entry e : OWNED) {
                    if (e.type.equals(skuType)) list.add(e.purchase);
                }
            }
        }
        return new Purchase.PurchasesResult(result(BillingResponseCode.OK, ""), list);
    }

    public void queryPurchaseHistoryAsync(String skuType, final PurchaseHistoryResponseListener listener) {
        if (!isReady()) {
            post(() -> listener.onPurchaseHistoryResponse(disconnected(), null));
            return;
        }
        final List<PurchaseHistoryRecord> records = new ArrayList<>();
        if (paid) {
            synchronized (OWNED) {
                for (Entry e : HISTORY) {
                    if (!e.type.equals(skuType)) continue;
                    try {
                        records.add(new PurchaseHistoryRecord(e.purchase.getOriginalJson()));
                    } catch (JSONException ex) {
                        throw new IllegalStateException(ex);
                    }
                }
            }
        }
        post(() -> listener.onPurchaseHistoryResponse(result(BillingResponseCode.OK, ""), records));
    }

    /** Removes the owned purchase with the given token, so its sku can be bought again. */
    public void consumeAsync(ConsumeParams params, final ConsumeResponseListener listener) {
        final String token = params == null ? null : params.getPurchaseToken();
        if (!isReady()) {
            post(() -> listener.onConsumeResponse(disconnected(), token));
            return;
        }
        boolean removed = false;
        synchronized (OWNED) {
            for (Iterator<Entry> it = OWNED.iterator(); it.hasNext(); ) {
                if (it.next().purchase.getPurchaseToken().equals(token)) {
                    it.remove();
                    removed = true;
                    break;
                }
            }
        }
        final BillingResult r = removed ? result(BillingResponseCode.OK, "")
                : result(BillingResponseCode.ITEM_NOT_OWNED, "No owned purchase has this token.");
        post(() -> listener.onConsumeResponse(r, token));
    }

    private Purchase makePurchase(String sku, String type) {
        try {
            JSONObject o = new JSONObject();
            o.put("orderId", "GPA.0000-0000-0000-" + String.format(java.util.Locale.US, "%05d", ++orderCounter));
            o.put("packageName", context.getPackageName());
            o.put("productId", sku);
            o.put("purchaseTime", System.currentTimeMillis());
            o.put("purchaseState", Purchase.PurchaseState.PURCHASED);
            o.put("purchaseToken", "standin." + UUID.randomUUID());
            o.put("acknowledged", false);
            o.put("autoRenewing", SkuType.SUBS.equals(type));
            String json = o.toString();
            return new Purchase(json, sign(json));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Not a store signature: a Base64 SHA-256 digest of the receipt, so the field is filled. */
    private static String sign(String json) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(json.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static final class Entry {
        final String type;
        final Purchase purchase;

        Entry(String type, Purchase purchase) {
            this.type = type;
            this.purchase = purchase;
        }
    }
}
