package games.my.mrgs.authentication;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSError;
import games.my.mrgs.utils.optional.BiConsumer;

import java.util.List;

/**
 * One sign-in network: login and logout, the session state, the access token, the current user
 * and avatars.
 */
public abstract class MRGSAuthentication {

    public interface UserCallback {
        void onSuccess(@NonNull MRGSUser user);

        void onError(@NonNull MRGSError error);
    }

    public interface OnExternalLogoutListener {
        /** The network ended the session (for example the token was revoked). */
        void onUserLogout(@NonNull String socialId);
    }

    @NonNull
    public abstract String getSocialId();

    /** Logs in from the SDK's current activity. */
    public abstract void login(@NonNull MRGSLoginCallback callback);

    public abstract void login(@Nullable List<String> permissions, @NonNull MRGSLoginCallback callback);

    public abstract void login(@NonNull Activity activity, @NonNull MRGSLoginCallback callback);

    public abstract void login(@NonNull Activity activity, @Nullable List<String> permissions, @NonNull MRGSLoginCallback callback);

    public abstract void logout();

    public abstract boolean isLoggedIn();

    public abstract void isLoggedIn(@NonNull BiConsumer<Boolean, MRGSError> callback);

    public abstract void setOnExternalLogoutListener(@Nullable OnExternalLogoutListener listener);

    public abstract void getAccessToken(@NonNull BiConsumer<MRGSAccessToken, MRGSError> callback);

    public abstract void getCurrentUser(@NonNull UserCallback callback);

    public abstract void getUserAvatar(@NonNull MRGSUser user, @NonNull MRGSAvatarCallback callback);

    public abstract void getUserAvatar(@NonNull MRGSUser user, int width, int height, @NonNull MRGSAvatarCallback callback);
}
