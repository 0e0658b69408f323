/*
 * Builds the form-encoded request bodies that the API clients in this package post. Each subclass
 * sets url, userAgent and warningDevice in its constructor. It then either calls buildParams,
 * which adds the common fields to the account fields, or calls addAccountParams and encodeParams
 * directly for an account-only body. addAccountParams fills a map from a TermAuthInfo, and
 * encodeParams joins that map into key=value pairs separated by &.
 */
package com.solrodex.sgp.api;

import android.text.TextUtils;

import com.solrodex.sgp.TermAuthInfo;
import com.solrodex.sgp.log.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

public abstract class BaseApi {
    static final String TAG = BaseApi.class.getSimpleName();
    protected String url;
    protected String userAgent;
    protected String warningDevice;
    
    /**
     * 認証情報のパラメータをリクエストに付与
     * @param request 共通部のリクエスト
     * @param termAuthInfo 認証情報
     */
    protected HashMap<String, String> addAccountParams(HashMap<String, String> request, TermAuthInfo termAuthInfo) {
        // termId is always sent, as an empty value when it is null or empty, while authCode,
        // googleId and facebookId are left out entirely in that case; termAuthInfo itself must not
        // be null, since its getters are called directly.
        String termId = termAuthInfo.getTermId();
        if(!TextUtils.isEmpty(termId)) {
            request.put("termId", termId);
        } else {
            request.put("termId", "");
        }
        String authCode = termAuthInfo.getAuthCode();
        if(!TextUtils.isEmpty(authCode)) {
            request.put("authCode", authCode);
        }
        String googleId = termAuthInfo.getGoogleId();
        if(!TextUtils.isEmpty(googleId)) {
            request.put("googleId", googleId);
        }
        String facebookId = termAuthInfo.getFacebookId();
        if(!TextUtils.isEmpty(facebookId)) {
            request.put("facebookId", facebookId);
        }
        return request;
    }

    protected String buildParams(TermAuthInfo termAuthInfo) {
        // 共通リクエスト
        HashMap<String, String> request = new HashMap<>();
        // A null warningDevice still puts the key, and encodeParams then writes it as a bare key
        // with no "=" after it.
        request.put("warningDevice", warningDevice);
        request.put("marketType", "2");
        addAccountParams(request, termAuthInfo);
        return encodeParams(request);
    }

    /**
     * パラメータをURLエンコードしたクエリ文字列に変換
     */
    public String encodeParams(HashMap<String, String> params) {
        StringBuilder builder = new StringBuilder();
        try {
            boolean first = true;
            // HashMap has no fixed iteration order, so the pairs can come out in any order; for
            // example {termId:"", marketType:"2"} may become "termId=&marketType=2" or
            // "marketType=2&termId=".
            for (String key : params.keySet()) {
                if (first) {
                    first = false;
                } else {
                    builder.append("&");
                }
                builder.append(URLEncoder.encode(key, "UTF-8"));
                if (params.get(key) != null) {
                    builder.append("=").append(URLEncoder.encode(params.get(key), "UTF-8"));
                }
            }
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported by Java, so this branch is not expected to run; if it did,
            // the partly built string would still be returned.
            Logger.error(TAG, "makeQuery UnsupportedEncodingException");
        }
        return builder.toString();
    }
}
