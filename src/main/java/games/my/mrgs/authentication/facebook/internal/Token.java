/*
 * Holds a Facebook access token with its absolute expiry in milliseconds since the epoch. It is
 * built from the login redirect's Bundle, by TokenRequest after a refresh, or from a Parcel.
 * isGameLogin picks the graph host, and FacebookUtils.toMRGSToken turns it into the SDK's token
 * type. The permission list is copied in and out, and only updateGrantedPermissions changes it
 * after construction.
 */
package games.my.mrgs.authentication.facebook.internal;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.utils.MRGSStringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A Facebook access token with its expiry, granted permissions and graph domain. */
public final class Token implements Parcelable {

    /**
     * Lets Android rebuild a Token from a Parcel written by writeToParcel.
     */
    public static final Creator<Token> CREATOR = new Creator<Token>() {
        @Override
        public Token createFromParcel(Parcel in) {
            return new Token(in);
        }

        @Override
        public Token[] newArray(int size) {
            return new Token[size];
        }
    };

    private final String token;
    private final long expiresAt;
    private final ArrayList<String> permissions;
    private final String graphDomain;

    public Token(@NonNull String token, long expiresAt, @NonNull ArrayList<String> permissions) {
        this(token, expiresAt, permissions, null);
    }

    public Token(@NonNull String token, long expiresAt, @NonNull ArrayList<String> permissions, @Nullable String graphDomain) {
        this.token = token;
        this.expiresAt = expiresAt;
        // Copied so that later changes to the caller's list do not reach this token.
        this.permissions = new ArrayList<>(permissions);
        this.graphDomain = graphDomain;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; changing one side alone
     * mixes up the fields.
     */
    private Token(Parcel in) {
        token = in.readString();
        expiresAt = in.readLong();
        permissions = in.createStringArrayList();
        graphDomain = in.readString();
    }

    /** From the login redirect (access_token, expires_in in seconds, granted_scopes, graph_domain); null without a token. */
    @Nullable
    public static Token fromBundle(@NonNull Bundle parameters) {
        String accessToken = parameters.getString("access_token");
        if (MRGSStringUtils.isEmpty(accessToken)) {
            return null;
        }
        // A missing or non-numeric expires_in counts as 0, so expiresAt is the creation time and
        // isValid is false from the start.
        long expiresIn;
        try {
            expiresIn = Long.parseLong(parameters.getString("expires_in", "0"));
        } catch (NumberFormatException e) {
            expiresIn = 0;
        }
        String scopes = parameters.getString("granted_scopes", "");
        ArrayList<String> granted = new ArrayList<>();
        // Splitting an empty string would yield one empty scope, hence the check;
        // "email,public_profile" gives two entries.
        if (!scopes.isEmpty()) {
            granted.addAll(Arrays.asList(scopes.split(",")));
        }
        // Relative seconds become an absolute time: expires_in 3600 read at time T gives T +
        // 3,600,000 ms.
        return new Token(accessToken, System.currentTimeMillis() + expiresIn * 1000, granted, parameters.getString("graph_domain"));
    }

    @NonNull
    public String getAccessToken() {
        return token;
    }

    public long getExpiresAt() {
        return expiresAt;
    }

    @Nullable
    public String getGraphDomain() {
        return graphDomain;
    }

    @NonNull
    public ArrayList<String> getPermissions() {
        // Returns a copy, so callers cannot change the held permissions.
        return new ArrayList<>(permissions);
    }

    public boolean isValid() {
        // Needs a non-empty token and an expiry strictly after the current time.
        return !MRGSStringUtils.isEmpty(token) && System.currentTimeMillis() < expiresAt;
    }

    /** A gaming login's token talks to graph.fb.gg. */
    public boolean isGameLogin() {
        return "gaming".equals(graphDomain);
    }

    public boolean hasScope(@NonNull String scope) {
        return permissions.contains(scope);
    }

    /**
     * Replaces the held scopes in place with the given list.
     */
    public void updateGrantedPermissions(@NonNull List<String> granted) {
        permissions.clear();
        permissions.addAll(granted);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeString(token);
        dest.writeLong(expiresAt);
        dest.writeStringList(permissions);
        dest.writeString(graphDomain);
    }

    @NonNull
    @Override
    public String toString() {
        // Leaves out the access token itself.
        return "Token{expiresAt=" + expiresAt + ", permissions=" + permissions + ", graphDomain=" + graphDomain + '}';
    }
}
