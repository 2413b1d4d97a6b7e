/*
 * Holds a user of one network, created through its Builder and unchanged after build. The user id
 * and social id are required when the builder is created, while the full name and avatar address
 * stay null unless set. FacebookUtils.parseUser fills all four, and GoogleGamesScore compares the
 * user and social ids to find the signed-in player.
 */
package games.my.mrgs.authentication.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.authentication.MRGSUser;

/** A user of one network. */
public final class AuthUser implements MRGSUser {
    private final String userId;
    private final String socialId;
    private final String fullName;
    private final String avatarUrl;

    private AuthUser(Builder builder) {
        userId = builder.userId;
        socialId = builder.socialId;
        fullName = builder.fullName;
        avatarUrl = builder.avatarUrl;
    }

    /**
     * Both ids are fixed here; the other fields are optional.
     */
    @NonNull
    public static Builder builder(@NonNull String userId, @NonNull String socialId) {
        return new Builder(userId, socialId);
    }

    @NonNull
    @Override
    public String getUserId() {
        return userId;
    }

    @NonNull
    @Override
    public String getSocialId() {
        return socialId;
    }

    @Nullable
    @Override
    public String getFullName() {
        return fullName;
    }

    @Nullable
    @Override
    public String getAvatarUrl() {
        return avatarUrl;
    }

    @NonNull
    @Override
    public String toString() {
        // Leaves out the avatar address.
        return "MRGSUser{id='" + userId + "', social='" + socialId + "', name='" + fullName + "'}";
    }

    public static final class Builder {
        private final String userId;
        private final String socialId;
        private String fullName;
        private String avatarUrl;

        private Builder(String userId, String socialId) {
            this.userId = userId;
            this.socialId = socialId;
        }

        @NonNull
        public Builder withFullName(@Nullable String fullName) {
            // Passing null clears a name set earlier.
            this.fullName = fullName;
            return this;
        }

        @NonNull
        public Builder withAvatarUrl(@Nullable String avatarUrl) {
            this.avatarUrl = avatarUrl;
            return this;
        }

        /**
         * Each call builds a new user from the builder's current values.
         */
        @NonNull
        public MRGSUser build() {
            return new AuthUser(this);
        }
    }
}
