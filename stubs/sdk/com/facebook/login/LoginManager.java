// Stand-in for the Facebook SDK: signs no one in by itself; the account a test sets is the signed-in one.
package com.facebook.login;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class LoginManager {
    private static final LoginManager INSTANCE = new LoginManager();

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    /** Test hook: the Facebook user id a LoginButton click signs in; null for none (a click then cancels). */
    public static void setSignedInUser(String userId) {
        Log.i("Facebook", "LoginManager.setSignedInUser " + userId);
        prefs().edit().putString("user", userId).apply();
    }

    /** The account set by setSignedInUser, kept for this install until logOut; null when none. */
    public static String getSignedInUser() {
        return prefs().getString("user", null);
    }

    public void logOut() {
        Log.i("Facebook", "LoginManager.logOut");
        prefs().edit().remove("user").apply();
    }

    private static SharedPreferences prefs() {
        return ActivityThread.currentApplication().getSharedPreferences("facebook", Context.MODE_PRIVATE);
    }
}
