/*
 * POSTs an optional string body on a background thread and turns the reply into a JSONObject that
 * carries an integer "status" key whenever one is built. doInBackground opens and configures the
 * connection through HttpUtility, writes params[1] if present, and reads the status. A 200, 201 or
 * 202 reply has its body parsed. Any other code produces an object holding only the status, and an
 * exception outside parsing yields status 0. onPostExecute then hands the result, possibly null,
 * to the callback set through setCallback.
 */
package com.solrodex.sgp.network;

import android.os.AsyncTask;

import com.solrodex.sgp.log.Logger;

import java.io.InputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSONデータをPOST送信する
 * 送信処理はAsyncTaskで次の処理にまわす
 */
public class JsonPostTask extends AsyncTask<String, Void, JSONObject>{

    static final String TAG = JsonPostTask.class.getSimpleName();

    /**
     * Passed unchanged to HttpUtility.setupConnection, which decides how it is applied.
     */
    private String extraHeader = null;

    public JsonPostTask(String extraHeader) {
        this.extraHeader = extraHeader;
    }

    private JsonCallback callback = null;

    /**
     * バックグラウンドで処理
     * @param params 0:URL、1:ポストデータ
     * @return JSONObject|null JSONObject生成に成功時のみnull以外
     */
    @Override
    protected JSONObject doInBackground(String... params) {

        HttpURLConnection urlConnection = HttpUtility.openConnection(params[0]);

        urlConnection = HttpUtility.setupConnection(urlConnection, "POST", extraHeader);

        JSONObject jsonObject = null;

        try {

            //POST送信データが存在する場合
            String postData = params.length > 1 ? params[1] : null;
            if (postData != null) {

                Logger.info(TAG, "POST_Data = " + postData);

                //接続の開始
                PrintStream ps = new PrintStream(urlConnection.getOutputStream());
                ps.print(postData);
                // Closing the PrintStream flushes and closes the connection's output stream before
                // the response is requested.
                ps.close();
            }

            //サーバーからのレスポンスを受け取ります
            int postStatus = urlConnection.getResponseCode();

            Logger.warning(TAG, "connection status = " + postStatus);


            switch (postStatus) {

                //データの受信成功
                case HttpURLConnection.HTTP_ACCEPTED:
                case HttpURLConnection.HTTP_CREATED:
                case HttpURLConnection.HTTP_OK:

                    //レスポンスデータを読み込みます
                    InputStream is = urlConnection.getInputStream();
                    String data = HttpUtility.readStream(is);

                    //JSONデータを取得
                    try {

                        //改行を削除してJSONObject作成
                        data = data.replaceAll("\n", "");

                        if (data.trim().length() == 0) {
                            jsonObject = new JSONObject();
                        }
                        else {
                            jsonObject = new JSONObject(data);
                        }

                        //JSONデータ生成成功時のみステータスを入れる
                        jsonObject.put("status", postStatus);

                    }
                    catch (Exception e) {
                        // If parsing throws, jsonObject is still null and the callback receives
                        // null; null therefore means a success code with an unparsable body.
                        Logger.error(TAG, e.getMessage());
                    }
                    finally {
                        if (is != null) is.close();
                    }

                    break;

                //通信失敗
                default:
                    // Non-success codes such as 404 give {"status":404} without reading the body.
                    Logger.debug(TAG, "default status = " + postStatus);

                    //JSONデータなし
                    jsonObject = new JSONObject();

                    //ステータスを入れる
                    jsonObject.put("status", postStatus);

                    break;
            }

        }
        //何かしらの例外
        catch (Exception e) {

            //JSONデータなし
            jsonObject = new JSONObject();

            try {
                //失敗はステータス0
                jsonObject.put("status", 0);
            }
            catch (JSONException ex) {
                Logger.error(TAG, ex.getMessage());
            }
        }
        finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        return jsonObject;
    }

    /**
     * バックグランド処理終了
     * @param result バックグランド処理で取得したJSONObject
     */
    @Override
    protected void onPostExecute(JSONObject result) {
        if(result != null){
            try {
                // toString(4) pretty-prints the object with four-space indentation.
                Logger.info(TAG, "onPostExecute = " + result.toString(4));
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The callback runs on the main thread and may receive null, so implementations must
        // handle it.
        if(callback != null) callback.onResult(result);
    }

    /**
     * POSTした結果をコールバックで取得するためのコールバック
     */
    public interface JsonCallback{
        void onResult(JSONObject result);
    }

    /**
     * Callbackの設定
     * @param callback
     */
    public void setCallback(JsonCallback callback){
        this.callback = callback;
    }

}
