// Stand-in for the Play billing client: PurchasesUpdatedListener.
package com.android.billingclient.api;

import java.util.List;

public interface l {
    void a(f result, List<Purchase> purchases);
}
