// Stand-in for the Play billing client: ConsumeParams.
package com.android.billingclient.api;

public class ConsumeParams {
    String token;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final ConsumeParams v = new ConsumeParams();

        public Builder setPurchaseToken(String token) {
            v.token = token;
            return this;
        }

        /**
         * Builds without a token; Play billing's build throws then.
         */
        public ConsumeParams build() {
            return v;
        }
    }
}
