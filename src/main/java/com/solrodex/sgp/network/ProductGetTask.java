/*
 * Fetches an app's product list from a server on a background thread. The constructor fixes the
 * URL, app id and user agent, and doInBackground ignores its arguments. It POSTs the JSON body
 * from createParam and, on 200, keeps only the entries whose own "status" is 0. onPostExecute
 * reads the top-level status back out of the result and passes it to the callback along with the
 * result, falling back to -1 when the result is null or has no integer status.
 */
package com.solrodex.sgp.network;

import android.annotation.SuppressLint;
import android.os.AsyncTask;

import com.solrodex.sgp.log.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductGetTask extends AsyncTask<String, Void, JSONObject> {
    static final String TAG = ProductGetTask.class.getSimpleName();
    private String mUrl = null;
    private String mAppId = null;
    private String mUserAgent = null;

    public interface ProductGetCallback {
        public void onPfProductGetFinished(int status, JSONObject result);
    }

    private ProductGetCallback callback = null;

    public ProductGetTask(String url, String appId, String userAgent) {
        mUserAgent = userAgent;
        mUrl = url;
        mAppId = appId;
    }

    /**
     * Builds a body such as {"appId":"...","key":"productid","marketType":"2"}. It returns null
     * only if a put throws.
     */
    private String createParam(String appId) {
        // json
        JSONObject obj = new JSONObject();
        String strParam = null;

        try {
            obj.put("appId", appId);
            obj.put("key", "productid");
            obj.put("marketType", "2");
        } catch (JSONException e) {
            Logger.debug(TAG, "createParam JSONException");
            e.printStackTrace();
            obj = null;
        }

        if (obj != null) {
            strParam = obj.toString();
        }

        return strParam;
    }

    /**
     * JSONObject から status code を抜き出す。
     *
     * @param jsonobj  パース対象のJSONObject
     *
     * @return status code
     */
    private int getStatusCode(JSONObject jsonobj) {
        int status = -1;

        if (jsonobj != null) {
            try {
                status = jsonobj.getInt("status");
            } catch (JSONException e) {
                Logger.error(TAG, "getSatusCode");
            }
        }

        return status;
    }

    @Override
    @SuppressLint("DefaultLocale")
    protected JSONObject doInBackground(String... args) {
        JSONObject obj = null;

        // execute can be called with no arguments, because the URL and body come from the
        // constructor fields.
        String strParam = createParam(mAppId);
        HttpURLConnection connection = HttpUtility.openConnection(mUrl);
        Logger.info(TAG, "connection mUrl = " + mUrl + " mUserAgent = " + mUserAgent);
        connection = HttpUtility.setupConnection(connection, "POST", mUserAgent);
        try {
            // The body is raw JSON text, not a form-encoded query as in the other POST task.
            PrintStream ps = new PrintStream(connection.getOutputStream());
            ps.print(strParam);
            ps.close();

            int status = connection.getResponseCode();
            Logger.debug(TAG, "connection status = " + status);

            switch (status) {
                case HttpURLConnection.HTTP_OK:
                    // Only 200 reads the body. A 201, which HttpGetTask accepts, lands in the
                    // default branch and returns the status alone.
                    InputStream inputStream = connection.getInputStream();
                    String responseData = HttpUtility.readStream(inputStream);
                    try {
                        responseData = responseData.replaceAll("\n", "");
                        if (responseData.trim().length() == 0) {
                            obj = new JSONObject();
                        } else {
                            JSONObject response = new JSONObject(responseData);
                            JSONArray arrEntry = new JSONArray();

                            // The body needs an "entry" array of objects, each with an integer
                            // "status". If any of these is missing, the exception is caught below
                            // and obj stays null, which onPostExecute reports as status -1.
                            JSONArray arrTmpEntry = response.getJSONArray("entry");
                            int entrylen = arrTmpEntry.length();
                            for (int i = 0; i < entrylen; i++) {
                                JSONObject productobj = arrTmpEntry.getJSONObject(i);
                                int productstatus = productobj.getInt("status");
                                // Entries with statuses [0, 1, 0] leave two objects in "entry", in
                                // their original order.
                                if (productstatus == 0) {
                                    arrEntry.put(productobj);
                                }
                            }

                            obj = new JSONObject();
                            obj.put("entry", arrEntry);
                        }
                        obj.put("status",status);
                        inputStream.close();
                    } catch (Exception e) {
                        Logger.error(TAG, e.getMessage());
                    }
                    break;
                default:
                    obj = new JSONObject();
                    obj.put("status",status);
                    break;
            }

        } catch (IOException e) {
            Logger.error(TAG, "IOException = " + e.getMessage());
            // A network failure gives {"status":-1}, the same code the callback gets for a null
            // result.
            obj = new JSONObject();
            try {
                obj.put("status", -1);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            e.printStackTrace();
        } catch (JSONException e) {
            Logger.error(TAG, "JSONException = " + e.getMessage());
            e.printStackTrace();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        return obj;
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        // The callback receives the status both as an argument and inside result, when result is
        // not null.
        int status = getStatusCode(result);

        if (callback != null) {
            callback.onPfProductGetFinished(status, result);
        }
    }

    public void setCallback(ProductGetCallback callback) {
        this.callback = callback;
    }
}
