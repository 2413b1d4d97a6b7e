/*
 * A read-only network user whose two ids are non-null, while the name and avatar URL may be null.
 */
package games.my.mrgs.authentication;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/** A user of a sign-in network. */
public interface MRGSUser {

    @NonNull
    String getUserId();

    @NonNull
    String getSocialId();

    @Nullable
    String getFullName();

    @Nullable
    String getAvatarUrl();
}
