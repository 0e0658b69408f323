// Stand-in for the Play billing client: BillingResult.
package com.android.billingclient.api;

public class f {
    private final int code;

    f(int code) {
        this.code = code;
    }

    /** getResponseCode */
    public int a() {
        return code;
    }
}
