package com.google.android.gms.games;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * STAND-IN for Google Play Games services v2 (play-services-games-v2 is not served): only the members the SDK calls,
 * with the real Tasks. The device's one player is signed in; each server auth code is new and
 * names the player and the server client id it is for.
 */
public final class GamesSignInClient {
    private static final AtomicInteger codes = new AtomicInteger();

    public Task<AuthenticationResult> isAuthenticated() {
        return Tasks.forResult(new AuthenticationResult(true));
    }

    public Task<AuthenticationResult> signIn() {
        return Tasks.forResult(new AuthenticationResult(true));
    }

    public Task<String> requestServerSideAccess(String serverClientId, boolean forceRefreshToken) {
        if (serverClientId == null || serverClientId.isEmpty()) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.DEVELOPER_ERROR, "No server client id")));
        }
        return Tasks.forResult("authcode-" + Player.LOCAL.getPlayerId() + "-" + serverClientId + "-" + codes.incrementAndGet());
    }
}
