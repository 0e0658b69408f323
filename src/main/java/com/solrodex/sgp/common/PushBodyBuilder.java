/*
 * Puts the registration id, auth code, term id and a fixed market type into a map and turns it
 * into a query string through HttpUtility.buildQuery; HashMap keeps no parameter order.
 */
package com.solrodex.sgp.common;

import com.solrodex.sgp.network.HttpUtility;

import java.util.HashMap;

/**
 * Builds the form body posted to the device-token API.
 */
public final class PushBodyBuilder {

    public static String build(String regId, String authCode, String termId) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("registrationId", regId);
        params.put("marketType", "2");
        params.put("authCode", authCode);
        params.put("termId", termId);
        return HttpUtility.buildQuery(params);
    }
}
