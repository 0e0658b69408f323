// Stand-in for the Play billing client: QueryPurchasesParams.
package com.android.billingclient.api;

public class n {
    String type;

    /** newBuilder */
    public static a_2 a() {
        return new a_2();
    }

    public static class a_2 {
        private final n v = new n();

        /** setProductType */
        public a_2 b(String type) {
            v.type = type;
            return this;
        }

        public n a() {
            return v;
        }
    }
}
