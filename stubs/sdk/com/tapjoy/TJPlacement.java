// Stand-in for the Tapjoy SDK: a placement whose request succeeds with no content available.
package com.tapjoy;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class TJPlacement {
    private final String name;
    private final TJPlacementListener listener;

    TJPlacement(String name, TJPlacementListener listener) {
        this.name = name;
        this.listener = listener;
    }

    public void requestContent() {
        Log.i(Tapjoy.T, "requestContent " + name);
        new Handler(Looper.getMainLooper()).post(() -> listener.onRequestSuccess(this));
    }

    public String getName() {
        return name;
    }

    public boolean isContentAvailable() {
        return false;
    }

    public boolean isContentReady() {
        return false;
    }

    /**
     * Only logs; the SDK would show the content and call onContentShow.
     */
    public void showContent() {
        Log.i(Tapjoy.T, "showContent " + name);
    }
}
