/* Stand-in for Play Billing 3 (com.android.billingclient), which no registry here serves: see README. */
package com.android.billingclient.api;

public final class BillingFlowParams {
    private SkuDetails skuDetails;

    public String getSku() {
        return skuDetails == null ? null : skuDetails.getSku();
    }

    /** A product to replace; this stand-in sells no subscriptions, so there is none. */
    public String getOldSku() {
        return null;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private final BillingFlowParams params = new BillingFlowParams();

        public Builder setSkuDetails(SkuDetails skuDetails) {
            params.skuDetails = skuDetails;
            return this;
        }

        public BillingFlowParams build() {
            return params;
        }
    }
}
