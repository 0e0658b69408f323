/*
 * Performs an HTTP GET on a background thread and delivers a JSONObject to a callback on the UI
 * thread. The URL comes in as the first execute argument, and the connection is configured through
 * HttpUtility.setupConnection. The body is not parsed: on 200 or 201 its raw text is stored as a
 * string under "entry" beside "status", and any other code gives "status" alone.
 */
package com.solrodex.sgp.network;

import android.os.AsyncTask;

import com.solrodex.sgp.log.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpGetTask extends AsyncTask<String, Void, JSONObject> {
    static final String TAG = HttpGetTask.class.getSimpleName();
    private String userAgent = null;

    public interface HttpGetCallback {
        void onResult(JSONObject obj);
    }
    private HttpGetCallback callback = null;

    public HttpGetTask(String userAgent) {
        this.userAgent = userAgent;
    }

    @Override
    protected JSONObject doInBackground(String... params) {
        JSONObject obj = null;
        Logger.debug(TAG, "doInBackground");

        String url = params[0];
        HttpURLConnection connection = HttpUtility.openConnection(url);
        // With "GET", setupConnection leaves DoOutput false, so getResponseCode sends a plain
        // request with no body.
        connection = HttpUtility.setupConnection(connection, "GET", userAgent);
        try {
            int status = connection.getResponseCode();
            Logger.debug(TAG, "connection status = " + status);

            switch (status) {
            case HttpURLConnection.HTTP_OK:
            case HttpURLConnection.HTTP_CREATED:
                InputStream inputStream = connection.getInputStream();
                String responseData = HttpUtility.readStream(inputStream);
                try {
                    responseData = responseData.replaceAll("\n", "");
                    // A whitespace-only body yields an object with "status" but no "entry" key.
                    if (responseData.trim().length() == 0) {
                        obj = new JSONObject();
                    } else {
                        obj = new JSONObject();
                        // The response stays a string, so the callback has to parse it itself; a
                        // body of {"a":1} arrives as {"entry":"{\"a\":1}","status":200}.
                        obj.put("entry", responseData);  // toplevel keyは、'entry'を付加する

                    }
                    obj.put("status",status);
                } catch (Exception e) {
                    Logger.error(TAG, e.getMessage());
                } finally {
                    // The stream is closed even if building the object fails. If close itself
                    // throws an IOException, the outer catch replaces the result with status 0.
                    if (inputStream != null) {
                        inputStream.close();
                        Logger.debug(TAG, "inputStream.close");
                    }
                }
                break;
            default:
                Logger.debug(TAG, "default status = " + status);
                obj = new JSONObject();
                obj.put("status", status);
                break;
            }

        } catch (IOException e) {
            obj = new JSONObject();
            try {
                // IO failure reports status 0, as JsonPostTask does, unlike the -1 used by
                // GmReceiptSenderTask and ProductGetTask.
                obj.put("status", 0);
            } catch (JSONException ex) {
                Logger.error(TAG, ex.getMessage());
            }
        } catch (JSONException exception) {
            Logger.error(TAG, exception.getMessage());
        } finally {
            // Runs on every path, so the connection is released whether the exchange succeeded or
            // failed.
            if (connection != null) {
                connection.disconnect();
                Logger.debug(TAG, "connection.disconnect");
            }
        }
        return obj;
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        Logger.debug(TAG, "onPostExecute");
        // The result may be null, and with no callback set it is simply dropped.
        if (callback != null) {
            callback.onResult(result);
        }
    }

    public void setCallback(HttpGetCallback callback) {
        this.callback = callback;
    }
}
