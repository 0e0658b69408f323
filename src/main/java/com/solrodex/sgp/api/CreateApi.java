package com.solrodex.sgp.api;

import com.solrodex.sgp.TermAuthInfo;
import com.solrodex.sgp.log.Logger;
import com.solrodex.sgp.network.JsonPostTask;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateApi extends BaseApi {
    static String TAG2 = "c";

    public CreateApi(String url, String context, String warningDevice) {
        this.url = url;
        this.context = context;
        this.warningDevice = warningDevice;
    }

    public void create(final ApiCallback callback, TermAuthInfo termAuthInfo) {
        String request = buildParams(termAuthInfo);
        Logger.info(TAG2, "SgpCreateAPI " + url);

        JsonPostTask task = new JsonPostTask(context);

        task.setCallback(new JsonPostTask.JsonCallback() {
            @Override
            public void onResult(JSONObject jsonObject) {
                int statusCode;
                try {
                    if(jsonObject != null) {
                        Logger.debug(TAG2 , "startPlay onPostJsonFinished jsonObject = " + jsonObject.toString(4));
                        // The status comes from the JSON body, not the HTTP response; a missing
                        // key or null body becomes 0 and goes to onError.
                        statusCode = jsonObject.has("status") ? (int)jsonObject.get("status") : 0;
                    } else {
                        // データなし
                        statusCode = 0;
                    }

                    if (statusCode == 201) {
                        // 201 Created
                        if (jsonObject.has("entry")) {
                            // 新規発行認証情報更新
                            TermAuthInfo authInfo = new TermAuthInfo((JSONObject) jsonObject.get("entry"));
                            Logger.debug(TAG2, "CREATE_SUCCESS");
                            if (callback != null) {
                                callback.onFinished(statusCode, authInfo);
                            }
                        } else {
                            throw new JSONException("entry is null");
                        }
                    } else {
                        // 201以外
                        if (callback != null) {
                            callback.onError(statusCode);
                        }
                    }
                } catch (JSONException e) {
                    Logger.error(TAG2, e.getMessage());
                    if (callback != null) {
                        // Parse or cast errors in the response are reported as 424.
                        callback.onError(424);
                    }
                }
            }
        });
        task.execute(url, request);
    }
}
