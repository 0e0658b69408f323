/*
 * Holds one purchase order as public fields and renders it as a query-style string such as
 * "sku=a&coin=100&price=120&status=9"; status stays 9 until it is set.
 */
package com.solrodex.sgp.billing2;

import android.annotation.SuppressLint;

import java.util.Locale;

public class SkuOrder {
    /**
     * SKU
     */
    public String sku = null;

    /**
     * SGPコイン数 (商品の値)
     */
    public int coin = 0;

    /**
     * 価格 (商品の値)
     */
    public int price = 0;

    /**
     * 注文処理ステータス.
     */
    public int status = 9;

    @Override
    @SuppressLint("DefaultLocale")
    public String toString() {
        // Locale.US keeps the %d digits ASCII whatever the device locale is.
        return String.format(Locale.US, "sku=%s&coin=%d&price=%d&status=%d", this.sku, this.coin, this.price, this.status);
    }
}
