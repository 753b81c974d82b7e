// Stand-in for Play Billing 2.x BillingFlowParams: what launchBillingFlow should buy (one
// SkuDetails), with the getters this app logs (getSku, getAccountId, getReplaceSkusProrationMode).
package com.android.billingclient.api;

public final class BillingFlowParams {
    private final SkuDetails skuDetails;
    private final String accountId;
    private final String oldSku;
    private final int replaceSkusProrationMode;

    private BillingFlowParams(SkuDetails skuDetails, String accountId, String oldSku, int replaceSkusProrationMode) {
        this.skuDetails = skuDetails;
        this.accountId = accountId;
        this.oldSku = oldSku;
        this.replaceSkusProrationMode = replaceSkusProrationMode;
    }

    public SkuDetails getSkuDetails() {
        return skuDetails;
    }

    public String getSku() {
        return skuDetails == null ? null : skuDetails.getSku();
    }

    public String getSkuType() {
        return skuDetails == null ? null : skuDetails.getType();
    }

    public String getAccountId() {
        return accountId;
    }

    public String getOldSku() {
        return oldSku;
    }

    public int getReplaceSkusProrationMode() {
        return replaceSkusProrationMode;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /** Proration mode values; only the "unknown" default is used by this stand-in. */
    public static final class ProrationMode {
        /**
         * Only the unknown-policy value is defined in this stub; the library's ProrationMode also
         * defines immediate (with time proration, charging the prorated price, or without
         * proration) and deferred modes.
         */
        public static final int UNKNOWN_SUBSCRIPTION_UPGRADE_DOWNGRADE_POLICY = 0;

        private ProrationMode() {
        }
    }

    public static final class Builder {
        private SkuDetails skuDetails;
        private String accountId;
        private String oldSku;
        private int replaceSkusProrationMode = ProrationMode.UNKNOWN_SUBSCRIPTION_UPGRADE_DOWNGRADE_POLICY;

        private Builder() {
        }

        public Builder setSkuDetails(SkuDetails skuDetails) {
            this.skuDetails = skuDetails;
            return this;
        }

        public Builder setAccountId(String accountId) {
            this.accountId = accountId;
            return this;
        }

        public Builder setOldSku(String oldSku) {
            this.oldSku = oldSku;
            return this;
        }

        public Builder setReplaceSkusProrationMode(int mode) {
            this.replaceSkusProrationMode = mode;
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams(skuDetails, accountId, oldSku, replaceSkusProrationMode);
        }
    }
}
