// Stand-in for the Play billing client: BillingFlowParams.
package com.android.billingclient.api;

public class BillingFlowParams {
    SkuDetails sku;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final BillingFlowParams v = new BillingFlowParams();

        public Builder setSkuDetails(SkuDetails sku) {
            v.sku = sku;
            return this;
        }

        /**
         * Builds even without SkuDetails; Play billing's build throws then.
         */
        public BillingFlowParams build() {
            return v;
        }
    }
}
