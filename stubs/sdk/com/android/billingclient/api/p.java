// Stand-in for the Play billing client: SkuDetailsResponseListener.
package com.android.billingclient.api;

import java.util.List;

public interface p {
    void a(f result, List<SkuDetails> skuDetails);
}
