package com.gaa.sdk.auth;

import android.app.Activity;
import android.content.Context;

/**
 * STAND-IN for the ONEstore sign-in client (the auth SDK is not served). There is no store
 * account here, so a sign-in flow never succeeds.
 */
public class GaaSignInClient {
    public interface OnAuthListener {
        void onResponse(SignInResult signInResult);
    }

    private GaaSignInClient() {
    }

    public static GaaSignInClient getClient(Context context) {
        return new GaaSignInClient();
    }

    public void launchSignInFlow(Activity activity, OnAuthListener listener) {
        listener.onResponse(new SignInResult(false));
    }
}
