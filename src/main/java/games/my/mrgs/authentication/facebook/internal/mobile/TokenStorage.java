/*
 * Keeps a Facebook token between sessions in a file named fb.dat under the auth path, encoded with
 * the key string given at construction. save parcels and encodes the token; load reverses those
 * steps. When the file is missing or cannot be decoded, load falls back to the token JSON that the
 * Facebook SDK caches in its shared preferences. clear deletes both copies, so a later load
 * returns empty.
 */
package games.my.mrgs.authentication.facebook.internal.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGService;
import games.my.mrgs.authentication.facebook.internal.Token;
import games.my.mrgs.utils.MRGSFileManager;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSParcelableUtil;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.optional.Optional;

import java.io.File;
import java.util.ArrayList;

final class TokenStorage {
    /**
     * Key bytes for both encode and decode; a file written under one key fails to decode under
     * another, which sends load to the preferences fallback.
     */
    private final String encryptString;

    public TokenStorage(@NonNull String encryptString) {
        this.encryptString = encryptString;
    }

    /**
     * A null token is ignored and any existing file stays as it is; otherwise the file is
     * overwritten.
     */
    public void save(Token token) {
        if (token != null) {
            byte[] encodedBytes = MRGSParcelableUtil.marshall(token);
            encodedBytes = MRGS.encode(encodedBytes, encryptString.getBytes());
            MRGSFileManager.writeFile(encodedBytes, getTokenFile());
        }
    }

    @NonNull
    public Optional load() {
        // A null result means there is nothing to decode, so the preferences copy is tried
        // instead.
        byte[] data = MRGSFileManager.readFile(getTokenFile());
        if (data == null) {
            return loadFromFacebookPreferences();
        }
        // A decode failure also falls back to the preferences copy rather than returning empty.
        data = MRGS.decode(data, encryptString.getBytes(), false);
        if (data == null) {
            MRGSLog.error("TokenStorage can not decode token");
            return loadFromFacebookPreferences();
        }
        // Bytes that decode but do not unmarshall into a Token give an empty result, with no
        // preferences fallback at this step.
        try {
            return Optional.ofNullable(MRGSParcelableUtil.unmarshall(data, Token.CREATOR));

        } catch (Exception ec) {
            return Optional.empty();
        }
    }

    @NonNull
    private Optional loadFromFacebookPreferences() {
        Context context = MRGService.getAppContext();
        if (context != null) {
            SharedPreferences sp = context.getSharedPreferences("com.facebook.AccessTokenManager.SharedPreferences",
                    Activity.MODE_PRIVATE);
            String tokenString = sp.getString("com.facebook.AccessTokenManager.CachedAccessToken", null);

            if (!MRGSStringUtils.isEmpty(tokenString)) {
                MRGSMap map = MRGSJson.mapWithString(tokenString);
                if (map != null) {
                    String token = (String) map.get("token");
                    // A missing expires_at becomes an expiry of 0, and missing permissions become
                    // an empty list.
                    Long expires = (Long) map.get("expires_at");
                    MRGSList permissions = (MRGSList) map.get("permissions");
                    ArrayList<String> perList = new ArrayList<>();
                    if (permissions != null) {
                        for (final Object per : permissions) {
                            perList.add((String) per);
                        }
                    }
                    Token fbToken = new Token(
                            token,
                            expires != null ? expires.longValue() : 0,
                            perList);

                    return Optional.of(fbToken);
                }
            }
        }

        return Optional.empty();
    }

    /**
     * The file goes first and then the cached preference entry, so neither source is left for load
     * to fall back on.
     */
    public void clear() {
        getTokenFile().delete();
        clearFacebookPreferences();
    }

    private void clearFacebookPreferences() {
        Context context = MRGService.getAppContext();
        if (context != null) {
            SharedPreferences sp = context.getSharedPreferences("com.facebook.AccessTokenManager.SharedPreferences",
                    Activity.MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                editor.remove("com.facebook.AccessTokenManager.CachedAccessToken");
                // apply writes to disk in the background but updates the in-memory preferences at
                // once, so a load right after clear already sees no entry.
                editor.apply();
            }
        }
    }

    @NonNull
    private File getTokenFile() {
        File authPath = new File(MRGSFileManager.getAuthPath());
        return new File(authPath, "fb.dat");
    }
}
