package com.solrodex.sgp.api;

import com.solrodex.sgp.TermAuthInfo;
import com.solrodex.sgp.log.Logger;
import com.solrodex.sgp.network.JsonPostTask;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the play-information request and reports the outcome through ApiCallback. getPlay encodes
 * the common and account parameters, posts them on a JsonPostTask, and reads the status from the
 * JSON result. Only status 200 with an "entry" object gives onFinished with a TermAuthInfo parsed
 * from that entry. Every other status goes to onError with that status, and JSON failures go to
 * onError(424).
 */
public class GetPlayApi extends BaseApi {
    static final String TAG = GetPlayApi.class.getSimpleName();

    public GetPlayApi(String url, String userAgent, String warningDevice) {
        this.url = url;
        this.userAgent = userAgent;
        this.warningDevice = warningDevice;
    }

    /**
     * The call only starts the request; callback, which may be null, fires later from the task
     * result.
     */
    public void getPlay(final ApiCallback callback, TermAuthInfo termAuthInfo) {
        String request = buildParams(termAuthInfo);
        Logger.info(TAG, "startGetPlay " + url);

        JsonPostTask task = new JsonPostTask(userAgent);

        task.setCallback(new JsonPostTask.JsonCallback() {
            @Override
            public void onResult(JSONObject jsonObject) {
                int statusCode;
                try {
                    if(jsonObject != null) {
                        Logger.debug(TAG , "startGetPlay onPostJsonFinished jsonObject = " + jsonObject.toString(4));
                        // A result without a "status" key counts as 0, so it ends in onError(0),
                        // the same as a null result.
                        statusCode = jsonObject.has("status") ? (int)jsonObject.get("status") : 0;
                    } else {
                        // データなし
                        statusCode = 0;
                    }

                    // Example: {"status":200,"entry":{...}} gives onFinished(200, parsed info),
                    // {"status":401} gives onError(401), and a null result gives onError(0).
                    if (statusCode == HttpURLConnection.HTTP_OK) {
                        // 200 OK
                        if (jsonObject.has("entry")) {
                            // 認証情報更新
                            TermAuthInfo authInfo = new TermAuthInfo((JSONObject) jsonObject.get("entry"));
                            if (callback != null) {
                                callback.onFinished(statusCode, authInfo);
                            }
                        } else {
                            // A 200 without "entry" is sent through the catch below, so the caller
                            // sees 424 instead of success.
                            throw new JSONException("entry is null");
                        }
                    } else {
                        // 200以外
                        if (callback != null) {
                            callback.onError(statusCode);
                        }
                    }
                } catch (JSONException e) {
                    // JSONException from toString(4) or get also ends here, so any unreadable
                    // result is reported as 424.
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
