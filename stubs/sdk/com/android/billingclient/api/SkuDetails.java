// Stand-in for the Play billing client: an item of its catalog.
package com.android.billingclient.api;

public class SkuDetails {
    private final String id, price, title, description;
    private final long micros;

    /**
     * Built from separate fields here; Play billing's public constructor parses a JSON string
     * instead.
     */
    SkuDetails(String id, String price, String title, String description, long micros) {
        this.id = id;
        this.price = price;
        this.title = title;
        this.description = description;
        this.micros = micros;
    }

    public String getSku() {
        return id;
    }

    /** display price */
    public String getPrice() {
        return price;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public long getPriceAmountMicros() {
        return micros;
    }

    @Override
    public String toString() {
        return "SkuDetails " + id;
    }
}
