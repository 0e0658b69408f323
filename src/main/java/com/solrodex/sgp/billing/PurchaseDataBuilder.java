/*
 * Builds the JSON text describing a purchase for a receipt submission, from a Purchase2's
 * signature fields and a displayed price string. splitPrice uses regular expressions to split a
 * localized price into a currency part and a plain decimal number, and buildPurchaseData writes
 * the number as "currency_price". The JSON is assembled by string concatenation; apart from
 * URL-encoding the raw price string, values are inserted as they are.
 */
package com.solrodex.sgp.billing;

import com.solrodex.sgp.log.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class PurchaseDataBuilder {

    static final String TAG = PurchaseDataBuilder.class.getSimpleName();

    /**
     * Encodes with UTF-8 through URLEncoder and returns null if the encoding is rejected.
     */
    private static String urlEncode(String target) {
        String ret = null;
        try {
            ret = URLEncoder.encode(target, "UTF-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        return ret;
    }

    /**
     * A null price is treated as "0". The method returns null if building the string throws.
     */
    public static String buildPurchaseData(Purchase2 purchase, String price) {
        Logger.debug(TAG, "makeData purchase.sku = "+ purchase.getSku() + " price = " + price);
        if (price == null) {
            price = "0";
        }
        try {
            StringBuffer sbuf = new StringBuffer();

            String[] unitAndPrice = splitPrice(price);
            Logger.debug(TAG, "makeData price = " + price + " currency_unit = " + unitAndPrice[0] + " currency_price = " + unitAndPrice[1]);
            sbuf.append("{");

            // 通知販売価格
            sbuf.append("\"currency_price\":");
            sbuf.append("\"");
            sbuf.append(unitAndPrice[1]);
            sbuf.append("\"");
            sbuf.append(",");

            sbuf.append("\"currency_unit\":");
            sbuf.append("\"");
            sbuf.append(urlEncode(price));
            sbuf.append("\"");
            sbuf.append(",");

            //数量
            sbuf.append("\"quantity\":");
            sbuf.append("\"");
            sbuf.append("1");
            sbuf.append("\"");
            sbuf.append(",");

            sbuf.append("\"signature_items\":");
            // signatureItems is inserted without quotes, so it must already be valid JSON text.
            sbuf.append(purchase.signatureItems);
            sbuf.append(",");

            // シグネチャ
            sbuf.append("\"signature\":");
            sbuf.append("\"");
            sbuf.append(purchase.signature);
            sbuf.append("\"");
            sbuf.append(",");

            // プロダクトID
            sbuf.append("\"product_id\":");
            sbuf.append("\"");
            sbuf.append(purchase.productId);
            sbuf.append("\"");
            sbuf.append("}");

            return sbuf.toString();
        } catch (Exception e) {
            Logger.error(TAG, "makeData Exception");
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Works on the trimmed text and uses a numeric run anchored at the start if the text starts
     * with a digit, otherwise one anchored at the end. For example, "$1,200.50" gives code "$" and
     * value "1,200.50". Thousands separators are then dropped and the first remaining non-digit
     * becomes the decimal point, giving "1200.50". If the result is not a plain decimal number,
     * the value becomes "0" and the unit is the input as given.
     */
    private static String[] splitPrice(String price) {
        // The unit falls back to the untrimmed input when no valid value is found
        String curUnit = price;
        price = price.replaceAll("^ +| +$", "");
        // The unescaped "." in these patterns matches any character, so separators such as "," or
        // "." are both accepted between the digit groups.
        String curRegExp = price.matches("^\\d.*")?"^\\d+(?:.\\d+)*":"\\d+(?:.\\d+)*$";
        String curCode = price.replaceFirst(curRegExp, "");
        String curVal = price.replace(curCode, "");
        curCode = curCode.replaceAll("^ +| +$", "");
        curVal = curVal.replaceAll("^\\D+|\\D+$", "")
                .replaceAll(",(\\d{3})", "$1")
                .replaceAll("\\D", "_")
                .replaceFirst("_", ".")
                .replaceAll("_","");
        if(!curVal.matches("^\\d+(\\.\\d+)?$") || curCode == null) {
            curVal = "0";
        } else {
            curUnit = curCode;
        }
        Logger.debug(TAG, "makePrice currency_unit = " + curUnit + " currency_price = " + curVal);
        return new String[]{curUnit, curVal};
    }

}
