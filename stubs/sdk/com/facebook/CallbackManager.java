// Stand-in for the Facebook SDK: LoginButton answers its callback itself, so results are only logged.
package com.facebook;

import android.content.Intent;
import android.util.Log;

public class CallbackManager {
    public static class Factory {
        public static CallbackManager create() {
            Log.i("Facebook", "CallbackManager.Factory.create");
            return new CallbackManager();
        }
    }

    /**
     * Always false; the SDK answers true for its own requests.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("Facebook", "CallbackManager.onActivityResult " + requestCode + " " + resultCode + " " + data);
        return false;
    }
}
