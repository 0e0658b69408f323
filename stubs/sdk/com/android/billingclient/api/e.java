// Stand-in for the Play billing client: BillingFlowParams.
package com.android.billingclient.api;

public class e {
    SkuDetails sku;

    /** newBuilder */
    public static a_2 a() {
        return new a_2();
    }

    public static class a_2 {
        private final e v = new e();

        /** setSkuDetails */
        public a_2 b(SkuDetails sku) {
            v.sku = sku;
            return this;
        }

        public e a() {
            return v;
        }
    }
}
