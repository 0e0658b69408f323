// Stand-in for the Play billing client: a paid purchase.
package com.android.billingclient.api;

public class Purchase {
    private final String json;
    private final String token;

    Purchase(String json, String token) {
        this.json = json;
        this.token = token;
    }

    /** getOriginalJson: orderId, packageName, productId, purchaseTime, purchaseState, purchaseToken */
    public String c() {
        return json;
    }

    /** getSignature: the stand-in signs nothing */
    public String i() {
        return "unsigned";
    }

    /** getPurchaseToken */
    public String h() {
        return token;
    }
}
