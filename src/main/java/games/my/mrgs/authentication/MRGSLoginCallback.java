/*
 * Receives the result of a login: the signed-in user's credentials, or an error.
 */
package games.my.mrgs.authentication;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSError;

public interface MRGSLoginCallback {
    void onSuccess(@NonNull MRGSCredentials credentials);

    void onError(@NonNull MRGSError error);
}
