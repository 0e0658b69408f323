/*
 * Builds an ampersand-joined key=value query string for a purchase log, with values appended
 * exactly as given. The keys app, object=purchase, auth_code, market_type=2 and phase always
 * appear, in that relative order. The other keys are added only when their argument is non-empty.
 * For example, ("g","a",null,null,"1",null,null,null,null) yields
 * "app=g&object=purchase&auth_code=a&market_type=2&phase=1".
 */
package com.solrodex.sgp.log;

import android.text.TextUtils;

/**
 * 課金時ログ送信queryBuilder
 */
public class PurchaseQueryBuilder {

    static final String TAG = PurchaseQueryBuilder.class.getSimpleName();

    /**
     * 課金ログ送信用のクエリ文字列を生成する
     * @return 生成したクエリ、例外時はnull
     */
    public static String buildPurchaseQuery(String appName, String authCode, String itemId,
                                            String nowTimeOverride, String phase, String orderId,
                                            String apiCode, String consume, String callbackCode){
        try {
            StringBuffer buf = new StringBuffer();

            // StringBuffer.append turns a null String into the text "null", so required values
            // passed as null appear literally as "null".
            buf.append("app").append("=").append(appName);
            appendSeparator(buf);
            buf.append("object").append("=").append("purchase");
            appendSeparator(buf);
            buf.append("auth_code").append("=").append(authCode);
            appendSeparator(buf);
            buf.append("market_type").append("=").append("2");
            // The separator is added inside each optional block, so skipped fields leave no empty
            // "&&" pair in the result.
            if (!TextUtils.isEmpty(itemId)) {
                appendSeparator(buf);
                buf.append("item_id").append("=").append(itemId);
            }
            if (!TextUtils.isEmpty(nowTimeOverride)) {
                appendSeparator(buf);
                buf.append("now_time_override").append('=').append(nowTimeOverride);
            }
            appendSeparator(buf);
            buf.append("phase").append("=").append(phase);
            if (!TextUtils.isEmpty(orderId)) {
                appendSeparator(buf);
                buf.append("order_id").append("=").append(orderId);
            }
            if (!TextUtils.isEmpty(apiCode)) {
                appendSeparator(buf);
                buf.append("api_code").append("=").append(apiCode);
            }
            if (!TextUtils.isEmpty(consume)) {
                appendSeparator(buf);
                buf.append("consume").append("=").append(consume);
            }
            if (!TextUtils.isEmpty(callbackCode)) {
                appendSeparator(buf);
                buf.append("callback_code").append("=").append(callbackCode);
            }

            return buf.toString();
        }
        catch(Exception e){
            Logger.error(TAG, "LogMakeQuery Exception");
            return null;
        }
    }

    /**
     * Returns the same buffer so that calls can be chained; it is visible only within the package.
     */
    static StringBuffer appendSeparator(StringBuffer buf){ return buf.append("&"); }
}
