/*
 * Persists the last login result and the Play Games user id in a private SharedPreferences file,
 * read back on demand.
 */
package games.my.mrgs.authentication.google.play.internal;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

final class GooglePlayGamesStorage {

    @NonNull
    private final Context context;

    GooglePlayGamesStorage(@NonNull Context context) {
        this.context = context;
    }

    private SharedPreferences getPrefs() {
        return context.getSharedPreferences("mrgs.google-play-games", Context.MODE_PRIVATE);
    }

    void setLoggedIn(boolean isLoggedIn) {
        getPrefs().edit().putBoolean("logged_in_last_result", isLoggedIn).apply();
    }

    /**
     * Defaults to false when no login result was ever stored.
     */
    boolean getLastLoggedIn() {
        return getPrefs().getBoolean("logged_in_last_result", false);
    }

    /**
     * Storing null removes the key, so getUserId then returns null; apply writes asynchronously.
     */
    void setUserId(@Nullable String googlePlayUserId) {
        getPrefs().edit().putString("google_play_user_id", googlePlayUserId).apply();
    }

    @Nullable
    String getUserId() {
        return getPrefs().getString("google_play_user_id", null);
    }
}
