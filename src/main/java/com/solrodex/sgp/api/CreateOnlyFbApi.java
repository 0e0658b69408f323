package com.solrodex.sgp.api;

import com.solrodex.sgp.TermAuthInfo;
import com.solrodex.sgp.log.Logger;
import com.solrodex.sgp.network.JsonPostTask;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the create request for the "OnlyFb" endpoint and reports the outcome through ApiCallback.
 * createOnlyFb encodes the common parameters and the account fields, posts them on a JsonPostTask,
 * and checks the result in the task callback. Status 201 plus an "entry" object leads to
 * onFinished with a TermAuthInfo parsed from that entry. Other statuses pass straight to onError,
 * and JSON failures become onError(424).
 */
public class CreateOnlyFbApi extends BaseApi {
    static final String TAG = CreateOnlyFbApi.class.getSimpleName();

    public CreateOnlyFbApi(String url, String userAgent, String warningDevice) {
        this.url = url;
        this.userAgent = userAgent;
        this.warningDevice = warningDevice;
    }

    /**
     * The method only starts the request; results arrive asynchronously through callback, which
     * may be null and is then skipped at every call site.
     */
    public void createOnlyFb(final ApiCallback callback, TermAuthInfo termAuthInfo) {
        String request = buildParams(termAuthInfo);
        Logger.info(TAG, "SgpCreateOnlyFBAPI " + url);

        JsonPostTask task = new JsonPostTask(userAgent);

        task.setCallback(new JsonPostTask.JsonCallback() {
            @Override
            public void onResult(JSONObject jsonObject) {
                int statusCode;
                try {
                    if(jsonObject != null) {
                        Logger.debug(TAG , "SgpCreateOnlyFBAPI onPostJsonFinished jsonObject = " + jsonObject.toString(4));
                        // The status is the HTTP response code that JsonPostTask stored (0 when the
                        // request failed); a null result (a 2xx body that did not parse) also
                        // becomes 0 and goes to onError.
                        statusCode = jsonObject.has("status") ? (int)jsonObject.get("status") : 0;
                    } else {
                        // データなし
                        statusCode = 0;
                    }

                    // Example: {"status":201,"entry":{...}} leads to onFinished(201, parsed info),
                    // {"status":500} to onError(500), and a null result to onError(0).
                    if (statusCode == HttpURLConnection.HTTP_CREATED) {
                        // 201 Created
                        if (jsonObject.has("entry")) {
                            // 認証情報更新
                            TermAuthInfo authInfo = new TermAuthInfo((JSONObject) jsonObject.get("entry"));
                            if (callback != null) {
                                callback.onFinished(statusCode, authInfo);
                            }
                        } else {
                            // Throwing here reuses the catch below, so a 201 that lacks "entry" is
                            // reported as 424 instead of as success.
                            throw new JSONException("entry is null");
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(statusCode);
                        }
                    }
                } catch (JSONException e) {
                    // JSONException from toString(4) or get also lands here, so an unreadable
                    // result can never reach onFinished.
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
