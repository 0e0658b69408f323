// Stand-in for the Play billing client: ConsumeResponseListener.
package com.android.billingclient.api;

public interface h {
    void a(f result, String purchaseToken);
}
