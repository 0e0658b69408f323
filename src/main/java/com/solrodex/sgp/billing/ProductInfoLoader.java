/*
 * Requests product information from the payment server and turns the server's JSON reply into a
 * map of SkuOrder objects keyed by product id. requestProducts builds the request URL from the
 * "PAYMENT_URL" resource with "get" appended, and sends the app id and user agent through a
 * ProductGetTask whose callback receives the reply. parseProducts reads the reply's "status". For
 * 200 it fills productMap and productIds from the "entry" array. For any other status, or on a
 * JSON error, it notifies the registered listener, then clears the instance state through reset().
 */
package com.solrodex.sgp.billing;

import android.content.Context;

import com.solrodex.sgp.SgpUtility;
import com.solrodex.sgp.billing2.SkuOrder;
import com.solrodex.sgp.common.SgpResource;
import com.solrodex.sgp.log.Logger;
import com.solrodex.sgp.network.ProductGetTask;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductInfoLoader {
    static final String TAG = ProductInfoLoader.class.getSimpleName();

    /**
     * reset() sets this to null, so requestProducts needs a fresh instance after a failed parse.
     */
    private Context context;
    private ArrayList<String> productIds = null;
    private HashMap<String, SkuOrder> productMap = null;
    private ProductLoadListener listener = null;

    /*******************************************************************************
     * クラス定義
     *******************************************************************************/
    public interface ProductLoadListener {
        void onResult(int result, String message);
    }

    public ProductInfoLoader(Context context) {
        if (context != null) {
            this.context = context;
        }
    }

    private void reset() {
        Logger.debug(TAG, "destroy");
        this.context = null;
        this.listener = null;
        this.productIds = null;
        this.productMap = null;
    }

    /**
     * Returns -1 when "status" is missing or not readable as JSON; the value must be a JSON
     * number, because a String cannot be cast to int.
     */
    private int parseStatus(JSONObject json) {
        int ret = -1;
        try {
            ret = (int) json.get("status");
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        return ret;
    }

    /**
     * The listener is notified at most once, because it is cleared afterwards. For any status
     * other than 200, reset() also nulls productMap, so the parseProducts call that led here
     * returns null.
     */
    private void notifyFailure(int status, String message) {
        ProductLoadListener listener = this.listener;
        if (listener != null) {
            listener.onResult(status, message);
        }
        this.listener = null;
        if (status != HttpURLConnection.HTTP_OK) {
            reset();
        }
    }

    /*******************************************************************************
     * 課金ProductInfo(商品情報)JSONデータをマップへ変換
     *******************************************************************************/
    public HashMap<String, SkuOrder> parseProducts(JSONObject json) {
        Logger.info(TAG, "conversionAllPfData");
        this.productMap = new HashMap<>();
        this.productIds = new ArrayList<>();
        try {
            // A null reply is treated like status -1 and ends in the default branch.
            int status = json != null ? parseStatus(json) : -1;
            Logger.info(TAG, "conversionAllPfData status = " + status);

            switch (status) {
                case HttpURLConnection.HTTP_OK:
                        // entry 情報
                        if (!json.has("entry")) {
                            // A 200 reply without entries returns an empty map, not null.
                            return this.productMap;
                        }

                        JSONArray entryArray = (JSONArray) json.get("entry");
                        if (entryArray == null) {
                            return this.productMap;
                        }

                        for (int index = 0; index < entryArray.length(); index++) {
                            // entry のjson
                            JSONObject entryJson = entryArray.getJSONObject(index);
                            SkuOrder data = new SkuOrder();

                            // 商品ID
                            if (entryJson.has("productId")) {
                                data.sku = entryJson.getString("productId");
                            }

                            // Entries without a "productId" are skipped, so every key in the map
                            // is a real product id.
                            if (data.sku == null) {
                                continue;
                            }


                            // 価格
                            if (entryJson.has("price")) {
                                // Prices, coins and statuses arrive as strings and are parsed into
                                // ints. A non-numeric value throws NumberFormatException, which
                                // this method does not catch.
                                data.price = Integer.parseInt(entryJson.getString("price"));
                            }

                            // コイン
                            if (entryJson.has("coin")) {
                                data.coin = Integer.parseInt(entryJson.getString("coin"));
                            }

                            // 属性情報
                            if (entryJson.has("status")) {
                                data.status = Integer.parseInt(entryJson.getString("status"));
                            }

                            // If a product id appears twice, the later entry replaces the earlier
                            // one in the map, but the id is added to productIds again.
                            this.productMap.put(data.sku, data);
                            this.productIds.add(data.sku);
                        }
                    break;
                case HttpURLConnection.HTTP_NOT_FOUND:
                    notifyFailure(HttpURLConnection.HTTP_NOT_FOUND, "404 error");
                    break;

                default:
                    notifyFailure(status, null);
                    break;
            }
        } catch (JSONException ex) {
            Logger.error(TAG, "JSONException" + ex.getMessage());
            // An exception part way through the entries discards the partial map through reset(),
            // so the method returns null.
            notifyFailure(-1, null);
        }

        return this.productMap;
    }

    public void requestProducts(ProductGetTask.ProductGetCallback callback) {
        /** ユーザーエージェント */
        String userAgent = SgpUtility.getUserAgent(this.context);

        /** アプリID */
        SgpResource sgpResource = new SgpResource(this.context);
        // The app id and the payment URL both come from string resources, and the URL is the
        // "PAYMENT_URL" value followed by "get".
        String appId = sgpResource.getResourceString("APPID");

        String url = sgpResource.getResourceString("PAYMENT_URL") + "get";
        ProductGetTask productGetTask = new ProductGetTask(url, appId, userAgent);
        productGetTask.setCallback(callback);
        productGetTask.execute();
    }
}
