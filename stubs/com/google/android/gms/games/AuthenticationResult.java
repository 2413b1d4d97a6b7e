package com.google.android.gms.games;

/** STAND-IN for Google Play Games services v2 (play-services-games-v2 is not served): only the members the SDK calls,: whether the player is signed in. */
public final class AuthenticationResult {
    private final boolean authenticated;

    AuthenticationResult(boolean authenticated) {
        this.authenticated = authenticated;
    }

    public boolean isAuthenticated() {
        return authenticated;
    }
}
