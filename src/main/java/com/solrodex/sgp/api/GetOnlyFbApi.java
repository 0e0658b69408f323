package com.solrodex.sgp.api;

import com.solrodex.sgp.TermAuthInfo;
import com.solrodex.sgp.log.Logger;
import com.solrodex.sgp.network.JsonPostTask;

import org.json.JSONException;
import org.json.JSONObject;

public class GetOnlyFbApi extends BaseApi {
    static String TAG5 = "f";

    public GetOnlyFbApi(String url, String context, String warningDevice) {
        this.url = url;
        this.context = context;
        this.warningDevice = warningDevice;
    }

    public void getOnlyFb(final ApiCallback callback, final TermAuthInfo termAuthInfo) {
        String request = buildParams(termAuthInfo);
        Logger.info(TAG5, "SgpGetOnlyFBAPI " + url);
        JsonPostTask task = new JsonPostTask(context);

        task.setCallback(new JsonPostTask.JsonCallback() {
            @Override
            public void onResult(JSONObject jsonObject) {
                int statusCode;
                try {
                    if(jsonObject != null) {
                        Logger.debug(TAG5 , "SgpGetOnlyFBAPI onPostJsonFinished jsonObject = " + jsonObject.toString(4));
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
                        // 404 is treated as a finish, handing back the caller's own auth info
                        // unchanged so it can tell there was no match.
                        if (callback != null) {
                            callback.onFinished(statusCode, termAuthInfo);
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(statusCode);
                        }
                    }
                } catch (JSONException e) {
                    Logger.error(TAG5, e.getMessage());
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
