// Stand-in for the Play billing client : answers unpaid.
package com.android.billingclient.api;

import android.app.Activity;
import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Its catalog is coin100 and coin500; paid purchases are kept in the app's SharedPreferences "billing".
 * Response codes as in Play billing: 0 OK, 1 user canceled, 8 item not owned. Listeners run on the main looper.
 */
public class BillingClient {
    static final String T = "BillingClient";
    static final SkuDetails[] CATALOG = {
            new SkuDetails("coin100", "\u00a5120", "100 Coins (Game)", "A pouch of 100 coins", 120000000L),
            new SkuDetails("coin500", "\u00a5610", "500 Coins (Game)", "A chest of 500 coins", 610000000L)};

    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        Log.i(T, "newBuilder");
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    /**
     * Test hook: the next purchase flow started for productId ends paid. The purchase then
     * reaches the purchases listener and shows in queryPurchases until consumed.
     */
    public static void setPaid(String productId) {
        Log.i(T, "setPaid " + productId);
        prefs().edit().putString("paid", productId).apply();
    }

    public boolean isReady() {
        return ready;
    }

    public void endConnection() {
        Log.i(T, "endConnection");
        ready = false;
    }

    /**
     * Setup always succeeds and onBillingServiceDisconnected is never called; the Play client can
     * fail setup or drop the connection.
     */
    public void startConnection(BillingClientStateListener listener) {
        Log.i(T, "startConnection");
        post(() -> {
            ready = true;
            listener.onBillingSetupFinished(new BillingResult(0));
        });
    }

    /** The purchases paid and not consumed. */
    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        List<Purchase> list = new ArrayList<>();
        for (Map.Entry<String, ?> en : prefs().getAll().entrySet()) {
            if (!en.getKey().equals("paid")) {
                list.add(new Purchase((String) en.getValue(), en.getKey()));
            }
        }
        Log.i(T, "queryPurchases " + params.type + " -> " + list.size());
        post(() -> listener.onQueryPurchasesResponse(new BillingResult(0), list));
    }

    /** The catalog items among the ids asked for. */
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        Log.i(T, "querySkuDetails " + params.type + " " + params.ids);
        List<SkuDetails> list = new ArrayList<>();
        for (SkuDetails s : CATALOG) {
            if (params.ids.contains(s.getSku())) {
                list.add(s);
            }
        }
        post(() -> listener.onSkuDetailsResponse(new BillingResult(0), list));
    }

    /** The flow starts; it ends cancelled unless setPaid named this product. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String id = params.sku.getSku();
        SharedPreferences prefs = prefs();
        boolean paid = id.equals(prefs.getString("paid", null));
        Log.i(T, "launchBillingFlow " + id + (paid ? " -> paid" : " -> canceled"));
        if (paid) {
            String token = UUID.randomUUID().toString();
            Purchase purchase = new Purchase(String.format("{\"orderId\":\"GPA.%s\",\"packageName\":\"%s\","
                    + "\"productId\":\"%s\",\"purchaseTime\":%d,\"purchaseState\":0,\"purchaseToken\":\"%s\"}",
                    token.substring(0, 8), activity.getPackageName(), id, System.currentTimeMillis(), token), token);
            prefs.edit().remove("paid").putString(token, purchase.getOriginalJson()).apply();
            List<Purchase> list = new ArrayList<>();
            list.add(purchase);
            post(() -> listener.onPurchasesUpdated(new BillingResult(0), list));
        } else {
            post(() -> listener.onPurchasesUpdated(new BillingResult(1), null));
        }
        return new BillingResult(0);
    }

    /** A paid purchase is consumed once; after that the answer is 8. */
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        SharedPreferences prefs = prefs();
        int code = prefs.contains(params.token) ? 0 : 8;
        Log.i(T, "consume " + params.token + " -> " + code);
        prefs.edit().remove(params.token).apply();
        post(() -> listener.onConsumeResponse(new BillingResult(code), params.token));
    }

    private static SharedPreferences prefs() {
        return ActivityThread.currentApplication().getSharedPreferences("billing", Context.MODE_PRIVATE);
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
