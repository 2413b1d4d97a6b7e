/*
 * Sends a GET on oauth/access_token with grant_type and client_id set, and hands the result to a
 * FacebookLogin callback as a new Token or as an error.
 */
package games.my.mrgs.authentication.facebook.internal.api;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.authentication.facebook.internal.Token;
import games.my.mrgs.authentication.facebook.internal.mobile.data.FacebookLogin;
import games.my.mrgs.authentication.internal.AuthErrors;
import games.my.mrgs.internal.MRGSRestClient;

/**
 * Extends a client token: Graph answers a new token ({access_token, expires_in} in seconds) with
 * the same permissions. The callback runs on a background thread.
 */
public final class TokenRequest extends GraphRequest {

    public TokenRequest(@NonNull String appId, @NonNull Token token) {
        super(token, "oauth/access_token");
        addParam("grant_type", "fb_extend_sso_token");
        addParam("client_id", appId);
    }

    public void execute(@NonNull FacebookLogin callback) {
        execute(new RequestMapCallback() {
            @Override
            public void onSuccess(@NonNull MRGSMap response) {
                Object accessToken = response.get("access_token");
                Object expiresIn = response.get("expires_in");
                // Rejects the answer when the token is not text or expires_in is not a number,
                // which also covers either key being missing.
                if (!(accessToken instanceof String) || !(expiresIn instanceof Number)) {
                    callback.onError(AuthErrors.apiError("Can not refresh token"));
                    return;
                }
                // An expires_in of 5184000 received at time T gives T + 5,184,000,000 ms;
                // longValue cuts a fractional value down to whole seconds.
                long expiresAt = System.currentTimeMillis() + ((Number) expiresIn).longValue() * 1000;
                // The answer carries no scopes or graph domain, so both come from the old token
                // and the new one keeps the same graph host.
                callback.onSuccess(new Token((String) accessToken, expiresAt, token.getPermissions(), token.getGraphDomain()));
            }

            @Override
            public void onError(@NonNull MRGSError error) {
                callback.onError(error);
            }
        }, MRGSRestClient.RequestMethod.GET);
    }
}
