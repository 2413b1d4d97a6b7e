/*
 * Holds one Facebook app's settings for the module: the app id and token key are fixed at
 * construction, and the permission set grows through addPermissions.
 */
package games.my.mrgs.authentication.facebook.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** The Facebook app id, the key of the stored token and the permissions asked for so far. */
public final class AppSettings {
    private final String facebookId;
    private final String encryptString;
    /**
     * Synchronized for calls from several threads; the linked set keeps the order names were first
     * asked for and drops repeats, so the defaults stay first.
     */
    private final Set<String> permissions = Collections.synchronizedSet(new LinkedHashSet<>());

    public AppSettings(@NonNull String facebookId, @NonNull String encryptString, @NonNull Collection<String> defaultPermissions) {
        this.facebookId = facebookId;
        this.encryptString = encryptString;
        permissions.addAll(defaultPermissions);
    }

    @NonNull
    public String getFacebookId() {
        return facebookId;
    }

    @NonNull
    public String getEncryptString() {
        return encryptString;
    }

    /**
     * A null list is ignored, and names already held are not added twice.
     */
    public void addPermissions(@Nullable List<String> requested) {
        if (requested != null) {
            permissions.addAll(requested);
        }
    }

    /**
     * Returns the live set, not a copy, so later additions show through it.
     */
    @NonNull
    public Collection<String> getPermissions() {
        return permissions;
    }

    @NonNull
    @Override
    public String toString() {
        return "MRGSFacebookSettings{appId='" + facebookId + "', permissions=" + permissions + '}';
    }
}
