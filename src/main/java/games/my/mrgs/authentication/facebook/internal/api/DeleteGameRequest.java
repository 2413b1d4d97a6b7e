/*
 * Sends a DELETE for one game request, using the request id where the other requests use "me" or
 * "me/apprequests". It turns Graph's answer into the delete callback's success or error.
 */
package games.my.mrgs.authentication.facebook.internal.api;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.authentication.MRGSSocial;
import games.my.mrgs.authentication.facebook.internal.Token;
import games.my.mrgs.authentication.internal.AuthErrors;
import games.my.mrgs.internal.MRGSRestClient;

/** Deletes one received game request. The callback runs on a background thread. */
public final class DeleteGameRequest extends GraphRequest {

    public DeleteGameRequest(@NonNull Token token, @NonNull String requestId) {
        super(token, requestId);
    }

    public void execute(@NonNull MRGSSocial.GameRequestDeleteCallback callback) {
        execute(new RequestMapCallback() {
            @Override
            public void onSuccess(@NonNull MRGSMap response) {
                // Only a Boolean true under "success" counts; a missing key, false or any other
                // type gives an API error, so each response leads to exactly one callback call.
                if (Boolean.TRUE.equals(response.get("success"))) {
                    callback.onSuccess();
                } else {
                    callback.onError(AuthErrors.apiError("Game request was not deleted."));
                }
            }

            @Override
            public void onError(@NonNull MRGSError error) {
                callback.onError(error);
            }
        }, MRGSRestClient.RequestMethod.DELETE);
    }
}
