/*
 * Builds MRGSError values for sign-in failures. Each factory pairs one MRGSAuthenticationError
 * code with a fixed English message, and all of them go through the private error helper. The
 * Graph requests use apiError for answers they cannot use.
 */
package games.my.mrgs.authentication.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSError;
import games.my.mrgs.authentication.MRGSAuthenticationError;
import games.my.mrgs.utils.MRGSStringUtils;

/** The sign-in networks' errors, each with its MRGSAuthenticationError code. */
public final class AuthErrors {

    private AuthErrors() {
    }

    @NonNull
    public static MRGSError apiError(@Nullable String message) {
        // A null or empty message falls back to "Unknown error.", so the error always carries
        // text.
        return error(MRGSAuthenticationError.API_ERROR, MRGSStringUtils.isEmpty(message) ? "Unknown error." : message);
    }

    @NonNull
    public static MRGSError noInternetConnection() {
        return error(MRGSAuthenticationError.NO_CONNECTION, "No internet connection.");
    }

    @NonNull
    public static MRGSError timeoutError() {
        return error(MRGSAuthenticationError.TIMEOUT, "The request timed out.");
    }

    @NonNull
    public static MRGSError notLoggedIn() {
        return error(MRGSAuthenticationError.NOT_LOGGED_IN, "User is not logged in.");
    }

    @NonNull
    public static MRGSError browserNotFound() {
        return error(MRGSAuthenticationError.BROWSER_NOT_FOUND, "No browser with custom tabs found.");
    }

    @NonNull
    public static MRGSError canceled() {
        return error(MRGSAuthenticationError.USER_CANCELED, "User canceled.");
    }

    @NonNull
    public static MRGSError activityNotAttached() {
        return error(MRGSAuthenticationError.ACTIVITY_NOT_ATTACHED, "No activity attached.");
    }

    /**
     * Only the type's code is kept in the MRGSError, not the enum value itself.
     */
    private static MRGSError error(MRGSAuthenticationError type, String message) {
        return new MRGSError(type.code, message);
    }
}
