// Stand-in for the Adjust SDK: an event, logged whole when tracked.
package com.adjust.sdk;

import java.util.LinkedHashMap;
import java.util.Map;

public class AdjustEvent {
    final String eventToken;
    final Map<String, String> params = new LinkedHashMap<>();
    String revenue;

    public AdjustEvent(String eventToken) {
        this.eventToken = eventToken;
    }

    public void addCallbackParameter(String key, String value) {
        params.put(key, value);
    }

    public void setRevenue(double revenue, String currency) {
        this.revenue = revenue + " " + currency;
    }
}
