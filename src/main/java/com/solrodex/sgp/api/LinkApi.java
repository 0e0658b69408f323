package com.solrodex.sgp.api;

import com.solrodex.sgp.TermAuthInfo;
import com.solrodex.sgp.log.Logger;
import com.solrodex.sgp.network.JsonPostTask;

import java.net.HttpURLConnection;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the link request and reports the outcome through ApiCallback. Unlike the other clients,
 * link posts only the account fields from addAccountParams, without warningDevice or marketType.
 * Status 201 is the only success, and it returns the caller's own TermAuthInfo, because no "entry"
 * is read from the response. Other statuses go to onError, and JSON failures give onError(424).
 */
public class LinkApi extends BaseApi {
    static final String TAG = LinkApi.class.getSimpleName();

    public LinkApi(String url, String userAgent, String warningDevice) {
        this.url = url;
        this.userAgent = userAgent;
        this.warningDevice = warningDevice;
    }

    public void link(final ApiCallback callback, final TermAuthInfo termAuthInfo) {
        // 認証情報のみのリクエスト
        HashMap<String, String> request = new HashMap<>();
        // The return value is ignored because addAccountParams fills the same map it was given.
        addAccountParams(request, termAuthInfo);

        String strRequest = encodeParams(request);
        Logger.info(TAG, "SgpLinkAPI " + url);

        JsonPostTask task = new JsonPostTask(userAgent);

        task.setCallback(new JsonPostTask.JsonCallback() {
            @Override
            public void onResult(JSONObject jsonObject) {
                int statusCode;
                try {
                    if(jsonObject != null) {
                        Logger.debug(TAG , "SgpLinkAPI onPostJsonFinished jsonObject = " + jsonObject.toString(4));
                        // A missing "status" key or a null result both give 0, which ends in
                        // onError(0).
                        statusCode = jsonObject.has("status") ? (int)jsonObject.get("status") : 0;
                    } else {
                        // データなし
                        statusCode = 0;
                    }
                    // Example: {"status":201} gives onFinished(201, the passed-in termAuthInfo),
                    // while {"status":200} is still an error and gives onError(200).
                    if (statusCode == HttpURLConnection.HTTP_CREATED) {
                        // 201 Created
                        if (callback != null) {
                            callback.onFinished(statusCode, termAuthInfo);
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(statusCode);
                        }
                    }
                } catch (JSONException e) {
                    // Reached when toString(4) or get throws; the caller then sees 424.
                    Logger.error(TAG, e.getMessage());
                    if (callback != null) {
                        callback.onError(424);
                    }
                }
            }
        });
        task.execute(url, strRequest);
    }
}
