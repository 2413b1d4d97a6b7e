package games.my.mrgs.authentication;

import androidx.annotation.NonNull;

/** An access token of a sign-in network. */
public interface MRGSAccessToken {

    @NonNull
    String getAccessToken();

    /** When it expires, in milliseconds since the epoch; 0 when it has no expiry. */
    long getExpirationDate();
}
