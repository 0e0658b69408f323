/*
 * Static helpers shared by the network tasks. Callers chain openConnection into setupConnection,
 * write any form body built by buildQuery, and read the reply with readStream. openConnection and
 * setupConnection report failure by returning null rather than throwing, so each step's result has
 * to be checked before the next call.
 */
package com.solrodex.sgp.network;

import android.content.Context;

import com.solrodex.sgp.SgpUtility;
import com.solrodex.sgp.log.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class HttpUtility {
    static final String TAG = HttpUtility.class.getSimpleName();

    /**
     * 通信用のUtility
     * @return HttpURLConnection controler
     */
    public static HttpURLConnection openConnection(String strUrl) {
        HttpURLConnection connection = null;

        try {
            URL url = new URL(strUrl);
            // The prefix test is case-sensitive. Both branches return the same object, and the
            // cast only asserts that it is of the HTTPS type.
            if (strUrl.startsWith("https")) {
                connection = (HttpsURLConnection) url.openConnection();
            } else {
                connection = (HttpURLConnection) url.openConnection();
            }
        } catch (IOException e) {
            // NOP
        }

        return connection;
    }

    /**
     * Builds a one-entry header map holding the X-SOL-UA user agent, for callers that apply
     * headers themselves.
     */
    public static Map<String, String> createHeaders(Context context) {
        Map<String, String> headers = new HashMap<String, String>();

        headers.put("X-SOL-UA", SgpUtility.getUserAgent(context));
        return headers;
    }

    /**
     * Joins URL-encoded key=value pairs with "&" in HashMap iteration order, which is unspecified.
     * A null value emits the key alone, and an empty map gives "". For example, {"a":"x y"}
     * becomes "a=x+y".
     */
    public static String buildQuery(HashMap<String, String> parameters) {
        StringBuilder builder = new StringBuilder();

        try {
            boolean first = true;
            for (String key : parameters.keySet()) {
                if (first) {
                    first = false;
                } else {
                    builder.append("&");
                }
                builder.append(URLEncoder.encode(key, "UTF-8"));
                if (parameters.get(key) != null) {
                    builder.append("=");
                    builder.append(URLEncoder.encode(parameters.get(key), "UTF-8"));
                }
            }

        } catch (UnsupportedEncodingException e) {
            // The partial string built so far is still returned.
            Logger.error(TAG, "makeQuery UnsupportedEncodingException");
        }

        return builder.toString();
    }

    /**
     *  通信用のUtility
     */
    public static HttpURLConnection setupConnection(HttpURLConnection connection, String method, String userAgent) {
        HttpURLConnection result = connection;

        // Returns null for a null connection or method, so callers must check before using the
        // result.
        if (connection == null || method == null) {
            Logger.debug(TAG, "setConnection return null");
            return null;
        }

        try {
            if (userAgent != null) {
                connection.setRequestProperty("X-SOL-UA", userAgent);
            }
            // setRequestMethod throws ProtocolException for method names it does not accept; the
            // connection is then disconnected and null is returned.
            connection.setRequestMethod(method);
            connection.setDoInput(true);
            // A GET sends no body; DoOutput would turn it into a POST.
            connection.setDoOutput(!"GET".equals(method));
        } catch (ProtocolException e) {
            if (connection != null) {
                connection.disconnect();
            }
            result = null;
        }

        return result;
    }


    /**
     * Reads an InputStream and converts it to a String.
     * @param stream
     * @return String
     * @throws java.io.IOException
     */
    public static String readStream(InputStream stream) throws IOException {
        // InputStreamReader without a charset decodes with the platform default.
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
        StringBuilder builder = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            // readLine drops line terminators and nothing is put back, so "a\nb" comes out as
            // "ab".
            builder.append(line);
        }
        // Closing the reader also closes the underlying stream.
        reader.close();
        return builder.toString();
    }
}
