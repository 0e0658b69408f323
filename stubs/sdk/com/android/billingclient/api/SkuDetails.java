// Stand-in for the Play billing client: an item of its catalog.
package com.android.billingclient.api;

public class SkuDetails {
    private final String id, price, name, description, micros;

    SkuDetails(String id, String price, String name, String description, String micros) {
        this.id = id;
        this.price = price;
        this.name = name;
        this.description = description;
        this.micros = micros;
    }

    /** product id */
    public String c() {
        return id;
    }

    /** display price */
    public String e() {
        return price;
    }

    /** name */
    public String d() {
        return name;
    }

    /** description */
    public String b() {
        return description;
    }

    /** price amount in micros */
    public String a() {
        return micros;
    }

    @Override
    public String toString() {
        return "SkuDetails " + id;
    }
}
