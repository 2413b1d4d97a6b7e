/*
 * The three values are read from preferences once, at construction. The setters change memory
 * only, until save writes all three together. reset clears them and saves. hasAny counts only a
 * non-empty token or user id, so a social value alone is not enough.
 */
package games.my.mrgs.gc.auth;

import android.content.Context;
import android.content.SharedPreferences;

import games.my.mrgs.utils.MRGSSharedPreferences;
import games.my.mrgs.utils.MRGSStringUtils;

/**
 * The Game Center credentials, kept in the shared preferences "mrgs_gc".
 */
public class GCCredentials implements IGCCredentials {
    private static final String USER_ID = "userId";
    private static final String SOCIAL = "social";
    private static final String TOKEN = "token";

    private final SharedPreferences preferences;
    private String userId;
    private String social;
    private String token;

    public GCCredentials(Context context) {
        preferences = MRGSSharedPreferences.newInstance(context, "mrgs_gc");
        userId = preferences.getString(USER_ID, null);
        social = preferences.getString(SOCIAL, null);
        token = preferences.getString(TOKEN, null);
    }

    @Override
    public String getUserId() {
        return userId;
    }

    @Override
    public void setUserId(String userId) {
        this.userId = userId;
    }

    @Override
    public String getSocial() {
        return social;
    }

    @Override
    public void setSocial(String social) {
        this.social = social;
    }

    @Override
    public String getToken() {
        return token;
    }

    @Override
    public void setToken(String token) {
        this.token = token;
    }

    @Override
    public void save() {
        // Writes happen in the background through apply. Putting a null value removes that key, so
        // after reset the keys are gone, not merely blank.
        preferences.edit().putString(USER_ID, userId).putString(SOCIAL, social).putString(TOKEN, token).apply();
    }

    @Override
    public boolean hasAny() {
        return !MRGSStringUtils.isEmpty(token) || !MRGSStringUtils.isEmpty(userId);
    }

    @Override
    public void reset() {
        userId = null;
        social = null;
        token = null;
        save();
    }
}
