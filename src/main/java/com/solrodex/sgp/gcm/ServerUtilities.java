/*
 * Registers a device's push registration id with the app's push server by HTTP form POST, retrying
 * transient failures with growing waits, and records success in GCMRegistrar's
 * registered-on-server flag. register collects the id, the market type and, when the application
 * has them, the auth code and term id, then calls post up to five times. post reports any status
 * other than 200 or 201 as an IOException whose message ends in that status. register scans that
 * message to decide whether to retry or give up. unregister only clears the local flag.
 */
package com.solrodex.sgp.gcm;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gcm.GCMRegistrar;
import com.solrodex.sgp.SgpApplication;
import com.solrodex.sgp.log.SgpLog;
import com.solrodex.sgp.net.ServerConfig;
import com.solrodex.sgp.system.connectivity.ConnectionChecker;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Random;

/**
 * Helper class used to communicate with the server.
 */
final public class ServerUtilities {

    private static final int MAX_ATTEMPTS = 5;
    private static final int BACKOFF_MILLI_SECONDS = 2000;
    private static final Random random = new Random();
    static final String TAG = ServerUtilities.class.getSimpleName();

    /**
     * Issue a POST request to the server.
     * 
     * @param endpoint
     *            POST address.
     * @param params
     *            request parameters.
     * 
     * @throws IOException
     *             propagated from POST.
     */
    private static void post(final String endpoint, final Map<String, String> params) throws IOException {
        SgpLog.debug(TAG, "post endpoint = " + endpoint);
        URL url = null;
        try {
            url = new URL(endpoint);
        } catch (final MalformedURLException e) {
            throw new IllegalArgumentException("invalid url: " + endpoint);
        }
        // Entries are joined as key=value pairs separated by '&'. HashMap iteration order is
        // unspecified, so the order of parameters in the body is not fixed.
        final StringBuilder bodyBuilder = new StringBuilder();
        final Iterator<Entry<String, String>> iterator = params.entrySet().iterator();
        // constructs the POST body using the parameters
        while (iterator.hasNext()) {
            final Entry<String, String> param = iterator.next();
            bodyBuilder.append(param.getKey()).append('=').append(param.getValue());
            if (iterator.hasNext()) {
                bodyBuilder.append('&');
            }
        }
        final String body = bodyBuilder.toString();
        SgpLog.debug(TAG, "Posting body keys = " + params.keySet());
        final byte[] bytes = body.getBytes();
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            // The fixed length must equal the exact number of bytes written below, or the write or
            // close fails.
            conn.setFixedLengthStreamingMode(bytes.length);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            // post the request
            final OutputStream out = conn.getOutputStream();
            out.write(bytes);
            out.close();
            // handle the response
            final int status = conn.getResponseCode();
            SgpLog.info(TAG, "status = " + status);
            // If response is not success
            if (status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_CREATED) {
                throw new IOException("Post failed with error code " + status);
            }
        } finally {
            // Runs whether the request succeeded or threw, so the connection is always released.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Register this account/device pair within the server.
     * 
     */
    public static boolean register(final Context context, final String regId) {

        // A null context or an empty regId skips registration entirely and returns true, which
        // callers see as success.
        if (null != context && !TextUtils.isEmpty(regId)) {
            final SgpApplication application = (SgpApplication) context.getApplicationContext();
            String authCode = null;
            String termId = null;
            if (null != application) {
                authCode = application.getAuthCode();
                termId = application.getTermId();
            }

            final ServerConfig config = new ServerConfig(context);
            final String serverUrl = config.getPushServerUrl();
            SgpLog.info(TAG, "serverUrl = " + serverUrl);
            final Map<String, String> params = new HashMap<String, String>();
            params.put("registrationId", regId);
            params.put("marketType", config.getValue("MARKET_TYPE"));
            // The auth code and term id are sent only when the application supplied them.
            if (null != authCode) {
                params.put("authCode", authCode);
            }
            if (null != termId) {
                params.put("termId", termId);
            }

            // The first wait is 2000 ms plus a random 0 to 999 ms, and it doubles after each
            // retry. Starting from 2500, the waits are 2500, 5000, 10000 and 20000 ms. There are
            // at most four waits, because the fifth failure breaks before sleeping.
            long backoff = BACKOFF_MILLI_SECONDS + random.nextInt(1000);
            // Once GCM returns a registration id, we need to register it in the
            // server. As the server might be down, we will retry it a couple
            // times.
            for (int i = 1; i <= MAX_ATTEMPTS; i++) {
                // Being offline at the start of any attempt ends registration with false without
                // posting.
                if (!ConnectionChecker.isConnected(context)) {
                    return false;
                }
                try {
                    post(serverUrl, params);
                    SgpLog.debug(TAG, "serverUrl " + serverUrl + " params = " + params.keySet());
                    // The flag is set only after a 200 or 201 response.
                    GCMRegistrar.setRegisteredOnServer(context, true);
                    return true;
                } catch (IOException e) {
                    // Retries only when the error is not known to be unrecoverable.
                    if (null != e.getMessage()) {
                        SgpLog.error(TAG, "Failed: " + e.getMessage());
                        // indexOf must be greater than 0, so the code has to follow earlier text.
                        // For example, status 404 gives "Post failed with error code 404", which
                        // matches and stops retrying. A 503 matches none of these and is retried
                        // until the fifth attempt.
                        if (e.getMessage().contains("No authentication challenges found")
                                || 0 < e.getMessage().indexOf(" 400") 
                                || 0 < e.getMessage().indexOf(" 403") 
                                || 0 < e.getMessage().indexOf(" 404") 
                                || 0 < e.getMessage().indexOf(" 437") 
                                || 0 < e.getMessage().indexOf(" 500") 
                                || i == MAX_ATTEMPTS) {
                            break;
                        }
                    } else {
                        // An exception without a message gives up at once.
                        break;
                    }
                    // If this sleep is interrupted, the interrupt status is restored and the loop
                    // gives up, so register returns false.
                    try {
                        Thread.sleep(backoff);
                    } catch (InterruptedException e1) {
                        // Interrupted - exit.
                        Thread.currentThread().interrupt();
                        break;
                    }
                    backoff *= 2;
                }

            }
        } else {
        	return true;
        }

        // Reached after any break: a non-retryable error, the last failed attempt, a missing
        // message or an interrupt.
        return false;

    }

    /**
     * Unregister this account/device pair within the server.
     */
    static void unregister(final Context context) {
        // Makes no server call. It only marks the device as not registered on the server, and any
        // exception from that is ignored.
        try {
            GCMRegistrar.setRegisteredOnServer(context, false);
        } catch (final Exception e) {
            // ignored
        }

    }

}
