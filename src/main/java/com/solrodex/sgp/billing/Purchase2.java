/*
 * Pairs a billing library Purchase with its item type and parses the purchase's original JSON for
 * the order id, product id and token. The first constructor swallows a parse error and leaves
 * those three fields null. The second constructor passes the JSONException on to its caller.
 */
package com.solrodex.sgp.billing;

import com.android.billingclient.api.Purchase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The store's Purchase with the fields the receipt needs, read from its original JSON.
 */
public class Purchase2 {

    final String itemType;
    String signatureItems;
    String signature;
    String productId;
    private String orderId;
    private String token;
    private final Purchase purchase;

    public Purchase2(String itemType, Purchase purchase) {
        this.itemType = itemType;
        this.purchase = purchase;
        try {
            read(purchase.getOriginalJson(), purchase.getSignature());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public Purchase2(String itemType, String originalJson, String signature, Purchase purchase) throws JSONException {
        this.itemType = itemType;
        this.purchase = purchase;
        read(originalJson, signature);
    }

    private void read(String originalJson, String signature) throws JSONException {
        // The raw JSON and the signature are stored before parsing, so these two fields are set
        // even when the JSON turns out to be invalid.
        this.signatureItems = originalJson;
        this.signature = signature;
        JSONObject json = new JSONObject(originalJson);
        // optString yields an empty string rather than null for an absent key, so a receipt
        // without orderId still parses.
        orderId = json.optString("orderId");
        productId = json.optString("productId");
        token = json.optString("purchaseToken");
    }

    public String getSku() {
        return productId;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getToken() {
        return token;
    }

    public Purchase getPurchase() {
        return purchase;
    }
}
