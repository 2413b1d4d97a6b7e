package games.my.mrgs.authentication.facebook.internal.mobile.data;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSError;
import games.my.mrgs.authentication.facebook.internal.Token;

/** The outcome of a login dialog or a token refresh. */
public interface FacebookLogin {
    void onSuccess(@NonNull Token token);

    void onError(@NonNull MRGSError error);
}
