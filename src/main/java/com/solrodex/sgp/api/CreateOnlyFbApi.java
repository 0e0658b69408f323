package com.solrodex.sgp.api;

import com.solrodex.sgp.TermAuthInfo;
import com.solrodex.sgp.log.Logger;
import com.solrodex.sgp.network.JsonPostTask;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateOnlyFbApi extends BaseApi {
    static String TAG3 = "d";

    public CreateOnlyFbApi(String url, String context, String warningDevice) {
        this.url = url;
        this.context = context;
        this.warningDevice = warningDevice;
    }

    public void createOnlyFb(final ApiCallback callback, TermAuthInfo termAuthInfo) {
        String request = buildParams(termAuthInfo);
        Logger.info(TAG3, "SgpCreateOnlyFBAPI " + url);

        JsonPostTask task = new JsonPostTask(context);

        task.setCallback(new JsonPostTask.JsonCallback() {
            @Override
            public void onResult(JSONObject jsonObject) {
                int statusCode;
                try {
                    if(jsonObject != null) {
                        Logger.debug(TAG3 , "SgpCreateOnlyFBAPI onPostJsonFinished jsonObject = " + jsonObject.toString(4));
                        // A body status that is not an Integer throws ClassCastException, which is
                        // not caught by the JSONException handler.
                        statusCode = jsonObject.has("status") ? (int)jsonObject.get("status") : 0;
                    } else {
                        // データなし
                        statusCode = 0;
                    }

                    if (statusCode == 201) {
                        // 201 Created
                        if (jsonObject.has("entry")) {
                            // 認証情報更新
                            TermAuthInfo authInfo = new TermAuthInfo((JSONObject) jsonObject.get("entry"));
                            if (callback != null) {
                                callback.onFinished(statusCode, authInfo);
                            }
                        } else {
                            throw new JSONException("entry is null");
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(statusCode);
                        }
                    }
                } catch (JSONException e) {
                    Logger.error(TAG3, e.getMessage());
                    if (callback != null) {
                        // 424 marks a response that could not be parsed.
                        callback.onError(424);
                    }
                }
            }
        });
        task.execute(url, request);
    }
}
