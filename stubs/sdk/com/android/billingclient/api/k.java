// Stand-in for the Play billing client: PurchasesResponseListener.
package com.android.billingclient.api;

import java.util.List;

public interface k {
    void a(f result, List<Purchase> purchases);
}
