package games.my.mrgs.internal.users;

import androidx.annotation.Nullable;

/** A module that wants to know about a change of the current user id. */
public interface UserChangeListener {
    void onUserChanged(@Nullable String userId);
}
