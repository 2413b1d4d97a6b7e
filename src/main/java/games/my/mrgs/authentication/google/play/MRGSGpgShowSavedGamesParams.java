/*
 * Describes the options for the Play Games saved-games screen. newBuilder hands out the internal
 * ShowSavedGamesParams builder, and its build() yields the values that the getters read back.
 */
package games.my.mrgs.authentication.google.play;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.authentication.google.play.internal.snapshot.ShowSavedGamesParams;

/** How the saved-games screen is shown. */
public abstract class MRGSGpgShowSavedGamesParams {

    @NonNull
    public static Builder newBuilder() {
        return new ShowSavedGamesParams.Builder();
    }

    @NonNull
    public abstract String getTitle();

    public abstract boolean isAddButtonAllowed();

    public abstract boolean isDeleteAllowed();

    /** -1 for no limit. */
    public abstract int getMaxSnapshots();

    /**
     * Each setter returns the builder so that calls can be chained, and build() produces the
     * finished parameters.
     */
    public abstract static class Builder {
        @NonNull
        public abstract Builder setTitle(@Nullable String title);

        @NonNull
        public abstract Builder setAddButtonAllowed(boolean addButtonAllowed);

        @NonNull
        public abstract Builder setDeleteAllowed(boolean deleteAllowed);

        @NonNull
        public abstract Builder setMaxSnapshots(int maxSnapshots);

        @NonNull
        public abstract MRGSGpgShowSavedGamesParams build();
    }
}
