package games.my.mrgs.authentication;

import androidx.annotation.NonNull;

/** The result of a login: the user and their token. */
public interface MRGSCredentials {

    @NonNull
    String getUserId();

    @NonNull
    MRGSUser getUser();

    @NonNull
    MRGSAccessToken getAccessToken();
}
