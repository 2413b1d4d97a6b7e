/*
 * Fetches me/apprequests with a GET and passes the "data" list of the Graph response to the
 * caller's GameRequestCallback; errors are passed on unchanged.
 */
package games.my.mrgs.authentication.facebook.internal.api;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.authentication.MRGSSocial;
import games.my.mrgs.authentication.facebook.internal.Token;
import games.my.mrgs.internal.MRGSRestClient;

/** Lists the game requests the token's user has received. The callback runs on a background thread. */
public final class GameRequests extends GraphRequest {

    public GameRequests(@NonNull Token token) {
        super(token, "me/apprequests");
    }

    public void execute(@NonNull MRGSSocial.GameRequestCallback callback) {
        execute(new RequestMapCallback() {
            @Override
            public void onSuccess(@NonNull MRGSMap response) {
                MRGSList data = (MRGSList) response.get("data");
                // A response without "data" yields an empty list, so this callback never receives
                // null.
                callback.onSuccess(data != null ? data : new MRGSList());
            }

            @Override
            public void onError(@NonNull MRGSError error) {
                callback.onError(error);
            }
        }, MRGSRestClient.RequestMethod.GET);
    }
}
