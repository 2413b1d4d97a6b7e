/*
 * Decides whether an access token has expired or is within a day of expiring, and packs a user or
 * a token into an Android Bundle under fixed string keys. Both expiry checks treat an expiration
 * date of 0 or less as no expiry, so such a token is never expired or almost expired. The class
 * holds only static members and cannot be instantiated.
 */
package games.my.mrgs.authentication.internal;

import android.os.Bundle;

import androidx.annotation.NonNull;

import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.authentication.MRGSUser;

import java.util.concurrent.TimeUnit;

/** Token expiry checks, and the bundles that MRGSSocial.setUserInfo reads. */
public final class AuthUtils {

    /** A token this close to its expiry is refreshed before use. */
    private static final long ALMOST_EXPIRED_MS = TimeUnit.DAYS.toMillis(1);

    private AuthUtils() {
    }

    /** A token without an expiry (0) never expires. */
    public static boolean isExpired(@NonNull MRGSAccessToken token) {
        // The comparison is inclusive: with an expiration date of 10 000 ms and the clock at
        // exactly 10 000 ms, the token already counts as expired.
        return token.getExpirationDate() > 0 && System.currentTimeMillis() >= token.getExpirationDate();
    }

    public static boolean isAlmostExpired(@NonNull MRGSAccessToken token) {
        // The window opens one day before expiry: a token expiring at T is almost expired from T
        // minus 86 400 000 ms onward, and it stays so after T.
        return token.getExpirationDate() > 0 && System.currentTimeMillis() >= token.getExpirationDate() - ALMOST_EXPIRED_MS;
    }

    @NonNull
    public static Bundle toBundle(@NonNull String socialId, @NonNull MRGSUser user) {
        Bundle bundle = new Bundle();
        bundle.putString("social", socialId);
        bundle.putString("userId", user.getUserId());
        // The name and avatar keys are left out of the bundle when null, so readers find them
        // absent rather than holding null.
        if (user.getFullName() != null) {
            bundle.putString("name", user.getFullName());
        }
        if (user.getAvatarUrl() != null) {
            bundle.putString("avatarUrl", user.getAvatarUrl());
        }
        return bundle;
    }

    @NonNull
    public static Bundle toBundle(@NonNull MRGSAccessToken token) {
        Bundle bundle = new Bundle();
        bundle.putString("accessToken", token.getAccessToken());
        bundle.putLong("expirationDate", token.getExpirationDate());
        return bundle;
    }
}
