// Stand-in for the Play billing client: a paid purchase.
package com.android.billingclient.api;

public class Purchase {
    private final String json;
    private final String token;

    Purchase(String json, String token) {
        this.json = json;
        this.token = token;
    }

    /** orderId, packageName, productId, purchaseTime, purchaseState, purchaseToken */
    public String getOriginalJson() {
        return json;
    }

    /** the stand-in signs nothing */
    public String getSignature() {
        return "unsigned";
    }

    public String getPurchaseToken() {
        return token;
    }
}
