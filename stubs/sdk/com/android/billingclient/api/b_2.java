// Stand-in for the Play billing client (BillingClient, under the short names the app calls): answers unpaid.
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
public class b_2 {
    static final String T = "BillingClient";
    static final SkuDetails[] CATALOG = {
            new SkuDetails("coin100", "\u00a5120", "100 Coins (Game)", "A pouch of 100 coins", "120000000"),
            new SkuDetails("coin500", "\u00a5610", "500 Coins (Game)", "A chest of 500 coins", "610000000")};

    private final l listener;
    private boolean ready;

    private b_2(l listener) {
        this.listener = listener;
    }

    /** newBuilder */
    public static a_2 e(Context context) {
        Log.i(T, "newBuilder");
        return new a_2();
    }

    public static class a_2 {
        private l listener;

        /** setListener */
        public a_2 c(l listener) {
            this.listener = listener;
            return this;
        }

        /** enablePendingPurchases */
        public a_2 b() {
            return this;
        }

        /** build */
        public b_2 a() {
            return new b_2(listener);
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

    /** isReady */
    public boolean c() {
        return ready;
    }

    /** endConnection */
    public void b() {
        Log.i(T, "endConnection");
        ready = false;
    }

    /** startConnection */
    public void h(d listener) {
        Log.i(T, "startConnection");
        post(() -> {
            ready = true;
            listener.a(new f(0));
        });
    }

    /** queryPurchasesAsync: the purchases paid and not consumed. */
    public void f(n params, k listener) {
        List<Purchase> list = new ArrayList<>();
        for (Map.Entry<String, ?> en : prefs().getAll().entrySet()) {
            if (!en.getKey().equals("paid")) {
                list.add(new Purchase((String) en.getValue(), en.getKey()));
            }
        }
        Log.i(T, "queryPurchases " + params.type + " -> " + list.size());
        post(() -> listener.a(new f(0), list));
    }

    /** querySkuDetailsAsync: the catalog items among the ids asked for. */
    public void g(o params, p listener) {
        Log.i(T, "querySkuDetails " + params.type + " " + params.ids);
        List<SkuDetails> list = new ArrayList<>();
        for (SkuDetails s : CATALOG) {
            if (params.ids.contains(s.c())) {
                list.add(s);
            }
        }
        post(() -> listener.a(new f(0), list));
    }

    /** launchBillingFlow: the flow starts; it ends cancelled unless setPaid named this product. */
    public f d(Activity activity, e params) {
        String id = params.sku.c();
        SharedPreferences prefs = prefs();
        boolean paid = id.equals(prefs.getString("paid", null));
        Log.i(T, "launchBillingFlow " + id + (paid ? " -> paid" : " -> canceled"));
        if (paid) {
            String token = UUID.randomUUID().toString();
            Purchase purchase = new Purchase(String.format("{\"orderId\":\"GPA.%s\",\"packageName\":\"%s\","
                    + "\"productId\":\"%s\",\"purchaseTime\":%d,\"purchaseState\":0,\"purchaseToken\":\"%s\"}",
                    token.substring(0, 8), activity.getPackageName(), id, System.currentTimeMillis(), token), token);
            prefs.edit().remove("paid").putString(token, purchase.c()).apply();
            List<Purchase> list = new ArrayList<>();
            list.add(purchase);
            post(() -> listener.a(new f(0), list));
        } else {
            post(() -> listener.a(new f(1), null));
        }
        return new f(0);
    }

    /** consumeAsync: a paid purchase is consumed once; after that the answer is 8. */
    public void a(g params, h listener) {
        SharedPreferences prefs = prefs();
        int code = prefs.contains(params.token) ? 0 : 8;
        Log.i(T, "consume " + params.token + " -> " + code);
        prefs.edit().remove(params.token).apply();
        post(() -> listener.a(new f(code), params.token));
    }

    private static SharedPreferences prefs() {
        return ActivityThread.currentApplication().getSharedPreferences("billing", 0);
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
