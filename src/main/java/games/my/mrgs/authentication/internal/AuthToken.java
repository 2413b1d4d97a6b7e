/*
 * Holds one network's access token and expiry. It is created only through its Builder and does not
 * change after build; FacebookUtils.toMRGSToken is one producer.
 */
package games.my.mrgs.authentication.internal;

import androidx.annotation.NonNull;

import games.my.mrgs.authentication.MRGSAccessToken;

/** An access token of one network. */
public final class AuthToken implements MRGSAccessToken {
    /**
     * Used only by toString; no getter exposes it.
     */
    private final String socialId;
    private final String accessToken;
    private final long expirationDate;

    private AuthToken(Builder builder) {
        socialId = builder.socialId;
        accessToken = builder.accessToken;
        expirationDate = builder.expirationDate;
    }

    @NonNull
    public static Builder builder(@NonNull String socialId) {
        return new Builder(socialId);
    }

    @NonNull
    @Override
    public String getAccessToken() {
        return accessToken;
    }

    @Override
    public long getExpirationDate() {
        return expirationDate;
    }

    @NonNull
    @Override
    public String toString() {
        // Leaves out the access token itself.
        return "MRGSAccessToken{social='" + socialId + "', expirationDate=" + expirationDate + '}';
    }

    public static final class Builder {
        private final String socialId;
        /**
         * An unset token stays empty rather than null, and an unset expiry stays 0.
         */
        private String accessToken = "";
        private long expirationDate;

        private Builder(String socialId) {
            this.socialId = socialId;
        }

        @NonNull
        public Builder withAccessToken(@NonNull String accessToken) {
            this.accessToken = accessToken;
            return this;
        }

        @NonNull
        public Builder withExpirationDate(long expirationDate) {
            // Stored as given in the caller's unit; the Facebook path passes milliseconds since
            // the epoch.
            this.expirationDate = expirationDate;
            return this;
        }

        @NonNull
        public AuthToken build() {
            return new AuthToken(this);
        }
    }
}
