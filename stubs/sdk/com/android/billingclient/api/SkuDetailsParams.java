// Stand-in for the Play billing client: SkuDetailsParams.
package com.android.billingclient.api;

import java.util.List;

public class SkuDetailsParams {
    List<String> ids;
    String type;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final SkuDetailsParams v = new SkuDetailsParams();

        public Builder setSkusList(List<String> ids) {
            v.ids = ids;
            return this;
        }

        public Builder setType(String type) {
            v.type = type;
            return this;
        }

        /**
         * Checks nothing; Play billing's build throws without a type or list.
         */
        public SkuDetailsParams build() {
            return v;
        }
    }
}
