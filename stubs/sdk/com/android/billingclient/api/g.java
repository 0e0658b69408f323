// Stand-in for the Play billing client: ConsumeParams.
package com.android.billingclient.api;

public class g {
    String token;

    /** newBuilder */
    public static a_2 b() {
        return new a_2();
    }

    public static class a_2 {
        private final g v = new g();

        /** setPurchaseToken */
        public a_2 b(String token) {
            v.token = token;
            return this;
        }

        public g a() {
            return v;
        }
    }
}
