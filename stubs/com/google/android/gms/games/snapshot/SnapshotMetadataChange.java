package com.google.android.gms.games.snapshot;

import android.graphics.Bitmap;

/**
 * STAND-IN for Google Play Games services v2 (play-services-games-v2 is not served): the metadata
 * a commit changes (null: unchanged). Cover images are not kept.
 */
public final class SnapshotMetadataChange {
    private final String description;
    private final Long playedTimeMillis;
    private final Long progressValue;

    private SnapshotMetadataChange(Builder builder) {
        description = builder.description;
        playedTimeMillis = builder.playedTimeMillis;
        progressValue = builder.progressValue;
    }

    public String getDescription() {
        return description;
    }

    public Long getPlayedTimeMillis() {
        return playedTimeMillis;
    }

    public Long getProgressValue() {
        return progressValue;
    }

    public static final class Builder {
        private String description;
        private Long playedTimeMillis;
        private Long progressValue;

        /**
         * The bitmap is dropped, whereas the library's builder keeps it as the save's cover image.
         */
        public Builder setCoverImage(Bitmap coverImage) {
            return this;
        }

        public Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        public Builder setPlayedTimeMillis(long playedTimeMillis) {
            this.playedTimeMillis = playedTimeMillis;
            return this;
        }

        public Builder setProgressValue(long progressValue) {
            this.progressValue = progressValue;
            return this;
        }

        public SnapshotMetadataChange build() {
            return new SnapshotMetadataChange(this);
        }
    }
}
