// Stand-in for the Play billing client: QueryPurchasesParams.
package com.android.billingclient.api;

public class QueryPurchasesParams {
    String type;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final QueryPurchasesParams v = new QueryPurchasesParams();

        public Builder setProductType(String type) {
            v.type = type;
            return this;
        }

        /**
         * Builds without a product type; Play billing's build throws then.
         */
        public QueryPurchasesParams build() {
            return v;
        }
    }
}
