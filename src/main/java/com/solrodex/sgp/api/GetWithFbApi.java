package com.solrodex.sgp.api;

import com.solrodex.sgp.TermAuthInfo;
import com.solrodex.sgp.log.Logger;
import com.solrodex.sgp.network.JsonPostTask;

import org.json.JSONException;
import org.json.JSONObject;

public class GetWithFbApi extends BaseApi {
    static String TAG6 = "g";

    public GetWithFbApi(String url, String context, String warningDevice) {
        this.url = url;
        this.context = context;
        this.warningDevice = warningDevice;
    }

    public void getWithFb(final ApiCallback callback, final TermAuthInfo termAuthInfo) {
        String request = buildParams(termAuthInfo);
        Logger.info(TAG6, "SgpGetWithFBAPI " + url);
        JsonPostTask task = new JsonPostTask(context);

        task.setCallback(new JsonPostTask.JsonCallback() {
            @Override
            public void onResult(JSONObject jsonObject) {
                int statusCode;
                try {
                    if(jsonObject != null) {
                        Logger.debug(TAG6 , "SgpGetWithFBAPI onPostJsonFinished jsonObject = " + jsonObject.toString(4));
                        // A missing status or an empty response counts as 0, which ends in
                        // onError.
                        statusCode = jsonObject.has("status") ? (int)jsonObject.get("status") : 0;
                    } else {
                        // データなし
                        statusCode = 0;
                    }
                    if (statusCode == 200) {
                        // 200 OK
                        if (jsonObject.has("entry")) {
                            // 認証情報
                            TermAuthInfo authInfo = new TermAuthInfo((JSONObject) jsonObject.get("entry"));
                            if (callback != null) {
                                callback.onFinished(statusCode, authInfo);
                            }
                        } else {
                            throw new JSONException("entry is null");
                        }
                    } else if(statusCode == 404){
                        // 404 counts as a finish, returning the auth info that was passed in, not
                        // server data.
                        if (callback != null) {
                            callback.onFinished(statusCode, termAuthInfo);
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(statusCode);
                        }
                    }
                } catch (JSONException e) {
                    Logger.error(TAG6, e.getMessage());
                    if (callback != null) {
                        // Parse failures are reported as 424.
                        callback.onError(424);
                    }
                }
            }
        });
        task.execute(url, request);
    }
}
