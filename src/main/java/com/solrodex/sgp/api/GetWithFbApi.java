package com.solrodex.sgp.api;

import com.solrodex.sgp.TermAuthInfo;
import com.solrodex.sgp.log.Logger;
import com.solrodex.sgp.network.JsonPostTask;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the "WithFb" lookup request and maps the result to ApiCallback. getWithFb encodes the
 * common and account parameters, posts them on a JsonPostTask, and reads the status from the JSON
 * result. Status 200 with "entry" gives onFinished with a TermAuthInfo built from the entry.
 * Status 404 gives onFinished with the TermAuthInfo passed in. Other statuses go to onError, and
 * JSON failures give onError(424).
 */
public class GetWithFbApi extends BaseApi {
    static final String TAG = GetWithFbApi.class.getSimpleName();

    public GetWithFbApi(String url, String userAgent, String warningDevice) {
        this.url = url;
        this.userAgent = userAgent;
        this.warningDevice = warningDevice;
    }

    /**
     * termAuthInfo is final so that the 404 branch inside the anonymous callback can return it
     * unchanged.
     */
    public void getWithFb(final ApiCallback callback, final TermAuthInfo termAuthInfo) {
        String request = buildParams(termAuthInfo);
        Logger.info(TAG, "SgpGetWithFBAPI " + url);
        JsonPostTask task = new JsonPostTask(userAgent);

        task.setCallback(new JsonPostTask.JsonCallback() {
            @Override
            public void onResult(JSONObject jsonObject) {
                int statusCode;
                try {
                    if(jsonObject != null) {
                        Logger.debug(TAG , "SgpGetWithFBAPI onPostJsonFinished jsonObject = " + jsonObject.toString(4));
                        // The status is the HTTP response code that JsonPostTask stored; a null
                        // result (a 2xx body that did not parse) counts as 0, which ends in
                        // onError.
                        statusCode = jsonObject.has("status") ? (int)jsonObject.get("status") : 0;
                    } else {
                        // データなし
                        statusCode = 0;
                    }
                    // Example: {"status":200,"entry":{...}} gives onFinished(200, new info),
                    // {"status":404} gives onFinished(404, passed-in info), and {"status":500}
                    // gives onError(500).
                    if (statusCode == HttpURLConnection.HTTP_OK) {
                        // 200 OK
                        if (jsonObject.has("entry")) {
                            // 認証情報
                            TermAuthInfo authInfo = new TermAuthInfo((JSONObject) jsonObject.get("entry"));
                            if (callback != null) {
                                callback.onFinished(statusCode, authInfo);
                            }
                        } else {
                            // A 200 that lacks "entry" is turned into onError(424) by the catch
                            // below.
                            throw new JSONException("entry is null");
                        }
                    } else if(statusCode == HttpURLConnection.HTTP_NOT_FOUND){
                        // Both 200 and 404 reach onFinished, so callers must branch on statusCode
                        // to tell a found result from a not-found one.
                        if (callback != null) {
                            callback.onFinished(statusCode, termAuthInfo);
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(statusCode);
                        }
                    }
                } catch (JSONException e) {
                    // Also catches JSONException from toString(4) or get, so an unreadable result
                    // cannot produce onFinished.
                    Logger.error(TAG, e.getMessage());
                    if (callback != null) {
                        callback.onError(424);
                    }
                }
            }
        });
        task.execute(url, request);
    }
}
