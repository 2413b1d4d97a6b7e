package games.my.mrgs.authentication;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSList;

import java.util.List;

/**
 * A social network: sign-in plus other users, friends and game requests.
 */
public abstract class MRGSSocial extends MRGSAuthentication {

    public interface FriendsCallback {
        void onSuccess(@NonNull List<MRGSUser> users);

        void onError(@NonNull MRGSError error);
    }

    public interface GameRequestResultCallback {
        /** The ids of the invited users. */
        void onSuccess(@NonNull List<String> invitedIds);

        void onError(@NonNull MRGSError error);
    }

    public interface GameRequestCallback {
        /** The received requests, each a map as the network gives it. */
        void onSuccess(@NonNull MRGSList requests);

        void onError(@NonNull MRGSError error);
    }

    public interface GameRequestDeleteCallback {
        void onSuccess();

        void onError(@NonNull MRGSError error);
    }

    public interface ShareCallback {
        void onSuccess();

        void onError(@NonNull MRGSError error);
    }

    public abstract void getUserWithId(@NonNull String userId, @NonNull UserCallback callback);

    public abstract void getUsersWithId(@NonNull List<String> userIds, @NonNull FriendsCallback callback);

    public abstract void getFriends(@NonNull FriendsCallback callback);

    public abstract void sendGameRequest(@Nullable String title, @Nullable String message, boolean notInGame, @NonNull GameRequestResultCallback callback);

    /** Sends a game request to the given users (all the app's non-users to choose from when empty). */
    public abstract void sendGameRequest(@Nullable String title, @Nullable String message, boolean notInGame, @Nullable List<String> friendIds, @NonNull GameRequestResultCallback callback);

    public abstract void getGameRequests(@NonNull GameRequestCallback callback);

    public abstract void deleteGameRequest(@NonNull String requestId, @NonNull GameRequestDeleteCallback callback);
}
