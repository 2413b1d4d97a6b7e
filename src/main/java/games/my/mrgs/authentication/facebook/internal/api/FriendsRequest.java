/*
 * Requests the current user's friend list from the Graph edge me/friends. Each entry of the
 * response's data array becomes a user object through FacebookUtils.parseUser. Unlike the base
 * request, which calls back on its background thread, this class posts both success and failure to
 * the UI thread.
 */
package games.my.mrgs.authentication.facebook.internal.api;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.authentication.facebook.internal.FacebookUtils;
import games.my.mrgs.authentication.facebook.internal.Token;
import games.my.mrgs.internal.MRGSRestClient;
import games.my.mrgs.utils.MRGSThreadUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class FriendsRequest extends GraphRequest {

    public interface FriendsRequestCallback {
        void onSuccess(List data);
        void onError(MRGSError error);
    }

    public FriendsRequest(@NonNull Token token) {
        super(token, "me/friends");
    }

    @NonNull
    private List parseFriends(@NonNull MRGSMap response) {
        MRGSList data = (MRGSList)response.get("data");
        if (data != null) {
            ArrayList friends = new ArrayList(data.size());
            for (Object o : data) {
                MRGSMap u = (MRGSMap) o;
                // The token's game-login flag is passed to parseUser for every entry.
                friends.add(FacebookUtils.parseUser(u, token.isGameLogin()));
            }

            return friends;
        }

        return Collections.emptyList();
    }

    public void execute(@NonNull FriendsRequestCallback callback) {
        execute(new RequestMapCallback() {
            @Override
            public void onSuccess(@NonNull MRGSMap response) {
                // Parsing runs on the background thread before the hop, so only the finished list
                // reaches the UI thread.
                final List friends = parseFriends(response);
                MRGSThreadUtil.runOnUiThread(() -> callback.onSuccess(friends));
            }

            @Override
            public void onError(@NonNull MRGSError error) {
                MRGSThreadUtil.runOnUiThread(() -> callback.onError(error));
            }
        }, MRGSRestClient.RequestMethod.GET);
    }
}
