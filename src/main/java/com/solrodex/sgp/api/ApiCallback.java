package com.solrodex.sgp.api;

import com.solrodex.sgp.TermAuthInfo;

public interface ApiCallback {
    /**
     * 成功した際のコールバック 
     * 
     * @param statusCode HTTPステータスコード
     * @param entry 認証情報
     * 
     */
    void onFinished(int statusCode, TermAuthInfo entry);
    
    /**
     * 失敗した際のコールバック
     * @param errorCode HTTPステータスコード(想定外のエラーは424)
     */
    void onError(int errorCode);
}
