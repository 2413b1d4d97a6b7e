/*
 * Builds the Graph API and avatar addresses for either graph host, and turns Graph user maps and
 * Token objects into the SDK's MRGSUser and MRGSAccessToken, both tagged with the social id
 * "facebook". The gameLogin flag, which UserRequest takes from Token.isGameLogin(), picks the
 * host, so a user's avatar points at the same host as their token.
 */
package games.my.mrgs.authentication.facebook.internal;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.internal.AuthToken;
import games.my.mrgs.authentication.internal.AuthUser;

import java.util.Locale;

/** Graph URLs, the dialogs' redirect URLs and conversions to the SDK's types. */
public final class FacebookUtils {

    private FacebookUtils() {
    }

    @NonNull
    public static String getGraphUrl(boolean gameLogin) {
        return (gameLogin ? "https://graph.fb.gg" : "https://graph.facebook.com") + "/v19.0";
    }

    @NonNull
    public static String getAvatarUrl(@NonNull String userId, boolean gameLogin) {
        return getGraphUrl(gameLogin) + "/" + userId + "/picture?type=large";
    }

    @NonNull
    public static String getAvatarUrl(@NonNull String userId, int width, int height, boolean gameLogin) {
        // Locale.US keeps the numbers in ASCII digits whatever the device locale; for example
        // ("42", 100, 100, false) gives ".../v19.0/42/picture?width=100&height=100".
        return String.format(Locale.US, "%s/%s/picture?width=%d&height=%d", getGraphUrl(gameLogin), userId, width, height);
    }

    /** A Graph user object ({id, name}). */
    @NonNull
    public static MRGSUser parseUser(@NonNull MRGSMap user, boolean gameLogin) {
        // String.valueOf accepts a numeric or a text id; a missing id becomes the text "null".
        String id = String.valueOf(user.get("id"));
        return AuthUser.builder(id, "facebook")
                .withFullName((String) user.get("name"))
                .withAvatarUrl(getAvatarUrl(id, gameLogin))
                .build();
    }

    @NonNull
    public static MRGSAccessToken toMRGSToken(@NonNull Token token) {
        return AuthToken.builder("facebook")
                .withAccessToken(token.getAccessToken())
                .withExpirationDate(token.getExpiresAt())
                .build();
    }

    /** Where the login and game-request dialogs send the browser back: CustomTabMainActivity's filter. */
    @NonNull
    public static String getActionViewUrl(@NonNull String packageName) {
        return "mygms-" + packageName.replace('_', '.') + "://facebook";
    }

    /** The share dialog's redirect. */
    @NonNull
    public static String getRedirectUrl(@NonNull String appId) {
        return "fb" + appId + "://share";
    }
}
