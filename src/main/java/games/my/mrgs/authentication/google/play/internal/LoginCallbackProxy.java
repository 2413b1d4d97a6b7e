/*
 * Turns a successful user lookup into a full login result. On success it fetches an access token
 * from the same GooglePlayGamesImpl, builds Credentials from the social id, user and token,
 * reports them to MRGS and then notifies the caller. Errors from the lookup or from the token
 * request reach the caller through onError, always on the UI thread.
 */
package games.my.mrgs.authentication.google.play.internal;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSError;
import games.my.mrgs.authentication.MRGSAuthentication;
import games.my.mrgs.authentication.MRGSLoginCallback;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.internal.Credentials;
import games.my.mrgs.internal.utils.ThreadUtils;

final class LoginCallbackProxy implements MRGSAuthentication.UserCallback {

    private final GooglePlayGamesImpl authentication;
    private final MRGSLoginCallback callback;

    LoginCallbackProxy(@NonNull GooglePlayGamesImpl authentication, @NonNull MRGSLoginCallback callback) {
        this.authentication = authentication;
        this.callback = callback;
    }

    @Override
    public void onSuccess(@NonNull MRGSUser user) {
        authentication.getAccessToken((accessToken, error) -> {
            if (error != null) {
                this.onError(error);
                return;
            }

            // Credentials are built only after the token arrives, so a token error means neither
            // sendUserInfoToMRGS nor the caller's onSuccess runs.
            final Credentials credentials = new Credentials(authentication.getSocialId());
            credentials.setUserId(user.getUserId());
            credentials.setUser(user);
            credentials.setAccessToken(accessToken);

            authentication.sendUserInfoToMRGS(credentials);
            // sendUserInfoToMRGS runs on whatever thread delivers the token callback. Only the
            // caller's callback is posted to the UI thread.
            ThreadUtils.runOnUiThread(() -> callback.onSuccess(credentials));
        });
    }

    @Override
    public void onError(@NonNull MRGSError error) {
        ThreadUtils.runOnUiThread(() -> callback.onError(error));
    }
}
