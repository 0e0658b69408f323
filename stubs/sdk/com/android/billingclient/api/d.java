// Stand-in for the Play billing client: BillingClientStateListener.
package com.android.billingclient.api;

public interface d {
    /** onBillingSetupFinished */
    void a(f result);

    /** onBillingServiceDisconnected */
    void b();
}
