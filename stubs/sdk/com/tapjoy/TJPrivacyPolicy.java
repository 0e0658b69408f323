// Stand-in for the Tapjoy SDK: the privacy settings.
package com.tapjoy;

import android.util.Log;

public class TJPrivacyPolicy {
    public void setBelowConsentAge(boolean isBelowConsentAge) {
        Log.i(Tapjoy.T, "setBelowConsentAge " + isBelowConsentAge);
    }
}
