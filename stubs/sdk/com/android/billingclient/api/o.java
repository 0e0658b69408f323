// Stand-in for the Play billing client: SkuDetailsParams.
package com.android.billingclient.api;

import java.util.List;

public class o {
    List<String> ids;
    String type;

    /** newBuilder */
    public static a_2 c() {
        return new a_2();
    }

    public static class a_2 {
        private final o v = new o();

        /** setSkusList */
        public a_2 b(List<String> ids) {
            v.ids = ids;
            return this;
        }

        /** setType */
        public a_2 c(String type) {
            v.type = type;
            return this;
        }

        public o a() {
            return v;
        }
    }
}
