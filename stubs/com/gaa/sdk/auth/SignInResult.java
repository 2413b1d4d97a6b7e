package com.gaa.sdk.auth;

/** STAND-IN (ONEstore auth SDK, not served): the end of a sign-in flow. */
public class SignInResult {
    private final boolean successful;

    SignInResult(boolean successful) {
        this.successful = successful;
    }

    public boolean isSuccessful() {
        return successful;
    }
}
