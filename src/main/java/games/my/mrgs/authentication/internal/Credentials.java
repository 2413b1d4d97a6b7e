/*
 * Holds the outcome of a login for one social network. The network id is fixed at construction.
 * The user id, the user and the access token are set afterwards through setters and read back
 * through the MRGSCredentials getters.
 */
package games.my.mrgs.authentication.internal;

import androidx.annotation.NonNull;

import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.authentication.MRGSCredentials;
import games.my.mrgs.authentication.MRGSUser;

/** A login's result, filled in by the network that logged in. */
public final class Credentials implements MRGSCredentials {
    private final String socialId;
    private String userId;
    private MRGSUser user;
    private MRGSAccessToken accessToken;

    public Credentials(@NonNull String socialId) {
        this.socialId = socialId;
    }

    public void setUserId(@NonNull String userId) {
        this.userId = userId;
    }

    public void setUser(@NonNull MRGSUser user) {
        this.user = user;
    }

    public void setAccessToken(@NonNull MRGSAccessToken accessToken) {
        this.accessToken = accessToken;
    }

    @NonNull
    @Override
    public String getUserId() {
        // Returns whatever setUserId stored; nothing checks that the setters have run before the
        // getters are called.
        return userId;
    }

    @NonNull
    @Override
    public MRGSUser getUser() {
        return user;
    }

    @NonNull
    @Override
    public MRGSAccessToken getAccessToken() {
        return accessToken;
    }

    @NonNull
    @Override
    public String toString() {
        // The user id is not part of the string, only the network, the user and the token.
        return "MRGSCredentials{social='" + socialId + "', user=" + user + ", token=" + accessToken + '}';
    }
}
