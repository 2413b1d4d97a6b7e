/*
 * Asks Graph for a user's id and name with a GET and turns the answer into an MRGSUser through
 * FacebookUtils.parseUser.
 */
package games.my.mrgs.authentication.facebook.internal.api;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.facebook.internal.FacebookUtils;
import games.my.mrgs.authentication.facebook.internal.Token;
import games.my.mrgs.internal.MRGSRestClient;

/** Loads one user: the token's own ("me") or another by id. The callback runs on a background thread. */
public final class UserRequest extends GraphRequest {

    /**
     * Receives the result of a user request: either the parsed user or the request's error.
     */
    public interface UserRequestCallback {
        void onSuccess(MRGSUser user);

        void onError(MRGSError error);
    }

    public UserRequest(@NonNull Token token) {
        this(token, "me");
    }

    public UserRequest(@NonNull Token token, @NonNull String userId) {
        super(token, userId);
        // Limits the answer to the two fields that parseUser reads.
        addParam("fields", "id,name");
    }

    public void execute(@NonNull UserRequestCallback callback) {
        execute(new RequestMapCallback() {
            @Override
            public void onSuccess(@NonNull MRGSMap response) {
                // The token's graph domain picks the avatar host, so a gaming login gets a
                // graph.fb.gg picture address.
                callback.onSuccess(FacebookUtils.parseUser(response, token.isGameLogin()));
            }

            @Override
            public void onError(@NonNull MRGSError error) {
                callback.onError(error);
            }
        }, MRGSRestClient.RequestMethod.GET);
    }
}
