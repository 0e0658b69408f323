// Stand-in for the Facebook SDK: a click reports success for LoginManager's signed-in account, else a cancel.
package com.facebook.login.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

public class LoginButton extends Button {
    private FacebookCallback<LoginResult> callback;

    public LoginButton(Context context) {
        super(context);
    }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        Log.i("Facebook", "LoginButton.registerCallback " + callback);
        this.callback = callback;
    }

    @Override
    public boolean performClick() {
        // Answers at once from LoginManager's stored user, ignoring the CallbackManager; the real
        // button opens Facebook sign-in and reports later through it.
        super.performClick();
        String user = LoginManager.getSignedInUser();
        Log.i("Facebook", "LoginButton click, signed in: " + user);
        if (callback != null) {
            if (user == null) {
                callback.onCancel();
            } else {
                callback.onSuccess(new LoginResult(new AccessToken(user)));
            }
        }
        return true;
    }
}
