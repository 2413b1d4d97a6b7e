/*
 * Describes one MRGSGooglePlayGames.saveGame write. newBuilder takes the file name and the
 * resolution policy, and the builder's setters supply the optional content and metadata.
 */
package games.my.mrgs.authentication.google.play;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.authentication.google.play.internal.snapshot.GoogleSnapshotMetadataChange;

/** What a save is written with: its content and the metadata to change (unset fields stay). */
public abstract class MRGSGpgSnapshotMetadataChange {

    /**
     * Hands out the internal GoogleSnapshotMetadataChange builder; both arguments are required.
     */
    @NonNull
    public static Builder newBuilder(@NonNull String fileName, @NonNull MRGSGpgResolutionPolicy resolutionPolicy) {
        return new GoogleSnapshotMetadataChange.Builder(fileName, resolutionPolicy);
    }

    @NonNull
    public abstract String getUniqueName();

    @NonNull
    public abstract MRGSGpgResolutionPolicy getResolutionPolicy();

    @Nullable
    public abstract Bitmap getCoverImage();

    /**
     * A boxed Long, so null can mean not set, unlike a plain long where 0 is a real value.
     */
    @Nullable
    public abstract Long getPlayedTimeMillis();

    @Nullable
    public abstract Long getProgressValue();

    @Nullable
    public abstract String getDescription();

    @Nullable
    public abstract byte[] getContent();

    /**
     * Each setter returns the builder for chaining; seContent also accepts null.
     */
    public abstract static class Builder {
        @NonNull
        public abstract Builder setCoverImage(@NonNull Bitmap coverImage);

        @NonNull
        public abstract Builder setDescription(@NonNull String description);

        @NonNull
        public abstract Builder setPlayedTimeMillis(long playedTimeMillis);

        @NonNull
        public abstract Builder setProgressValue(long progressValue);

        @NonNull
        public abstract Builder seContent(@Nullable byte[] content);

        @NonNull
        public abstract MRGSGpgSnapshotMetadataChange build();
    }
}
