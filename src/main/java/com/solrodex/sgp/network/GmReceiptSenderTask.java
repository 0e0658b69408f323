/*
 * Posts a purchase receipt to a server on a background thread and hands the outcome to a callback
 * on the UI thread. execute takes the URL as its first argument and the receipt payload as its
 * second. The constructor's authCode and termId, plus overrideTime when it is set, are sent with
 * the payload as URL-encoded form fields. Except when no connection can be opened, which yields
 * null, the result is a JSONObject holding an integer "status": the HTTP code, with the server's
 * "data" string added on 201, or -1 when sending, reading or parsing fails.
 */
package com.solrodex.sgp.network;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.solrodex.sgp.SgpUtility;
import com.solrodex.sgp.log.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class GmReceiptSenderTask extends AsyncTask<String, Void, JSONObject> {
    static final String TAG = GmReceiptSenderTask.class.getSimpleName();
    private Context context = null;
    private String authCode;
    private String termId;
    private String overrideTime;
    /**
     * Used for both the connect and the read timeout, so each may take up to 30 seconds.
     */
    private final int timeout = 30000; // ms

    private GmReceiptCallback callback = null;

    public GmReceiptSenderTask(Context context, String authCode, String termId, String overrideTime) {
        this.context = context;
        this.authCode = authCode;
        this.termId = termId;
        this.overrideTime = overrideTime;
    }

    @SuppressLint("DefaultLocale")
    @Override
    protected JSONObject doInBackground(String... params) {
        JSONObject obj = null;
        String url = params[0];
        // openConnection returns null for a malformed URL or a failed open; in that case null
        // reaches the callback with no status at all.
        HttpURLConnection connection = HttpUtility.openConnection(url);
        if (connection == null) {
            Logger.info(TAG, "null connection");
            return null;
        }

        // for Timeout
        connection.setReadTimeout(timeout);
        connection.setConnectTimeout(timeout);

        try {
            // The X-SOL-UA header is added only when a user agent is available.
            if (SgpUtility.getUserAgent(context) != null) {
                connection.setRequestProperty("X-SOL-UA", SgpUtility.getUserAgent(context));
            }
            connection.setRequestMethod("POST");
            connection.setDoInput(true);
            connection.setDoOutput(true);
        } catch (ProtocolException e) {
            if (connection != null) {
                connection.disconnect();
            }
            connection = null;
        }

        Logger.info(TAG, "mAuthCode = " + authCode + " mTermId = " + termId);

        HashMap<String, String> param = new HashMap<String, String>();
        param.put("opensocial_owner_id", authCode);
        param.put("sgp_market_type", "2");
        param.put("sgp_term_id", termId);

        // TextUtils.isEmpty treats both null and "" as empty, so either value leaves out
        // now_time_override.
        if (!TextUtils.isEmpty(overrideTime)) {
            param.put("now_time_override", overrideTime);
        }

        // buildQuery URL-encodes every value, so JSON text in params[1] survives intact inside the
        // form body.
        param.put("param", params[1]);

        String strParam = HttpUtility.buildQuery(param);

        try {
            // Writing the body and then calling getResponseCode sends the request. The stream is
            // closed before the status is read.
            PrintStream ps = new PrintStream(connection.getOutputStream());
            ps.print(strParam);
            ps.close();

            // status
            int status = connection.getResponseCode();
            Logger.info(TAG, "responseData status = " + status);

            obj = new JSONObject();
            obj.put("status", status);

            // Only 201 Created reads the body. The body must be JSON with a string "data" field;
            // if that field is missing, a JSONException turns the whole result into status -1.
            // Other codes, such as 200, return the status alone.
            if (status == HttpURLConnection.HTTP_CREATED){
                InputStream inputStream = connection.getInputStream();
                String responseData = HttpUtility.readStream(inputStream);

                Logger.info(TAG, "responseData = " + responseData);
                JSONObject data = new JSONObject(responseData);

                obj.put("data", data.getString("data"));
            }

        } catch (IOException e) {
            // A read or parse failure discards the HTTP status already stored, so the callback
            // sees -1 even though the server answered.
            obj = null; // error
        } catch (JSONException e) {
            obj = null; // error
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        // -1 lies outside the range of HTTP codes, so the callback can tell a failed exchange
        // apart from any server reply.
        if (obj == null) {
            // タイムアウト、サーバへの到達接続失敗
            obj = new JSONObject();
            try {
                obj.put("status", -1);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        Logger.info(TAG, "SgpGMReceiptSenderTask = " + obj.toString());

        return obj;
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        // onPostExecute runs on the UI thread. If no callback is set, the result is dropped.
        if (callback != null) {
            callback.onResult(result);
        }
    }

    public interface GmReceiptCallback {
        void onResult(JSONObject obj);
    }

    public void setCallback(GmReceiptCallback callback) {
        this.callback = callback;
    }
}
