/*
 * Stores the CCPA user preference and a flag for disabled external SDKs in the shared-preferences
 * file "mrgsccpa". Each accessor fetches that file again through MRGSSharedPreferences, so no
 * prefs object is cached between calls. Reads fall back to 0 and false when a key is absent, and
 * writes use apply(), which commits asynchronously.
 */
package games.my.mrgs.ccpa.internal;

import android.content.Context;
import android.content.SharedPreferences;

import games.my.mrgs.utils.MRGSSharedPreferences;

final class MRGSCCPAState {

    private final Context context;

    MRGSCCPAState(Context context) {
        this.context = context;
    }

    private SharedPreferences getPrefs() {
        return MRGSSharedPreferences.newInstance(context, "mrgsccpa");
    }

    int getCCPAPreference() {
        return getPrefs().getInt("ccpa_user_preference", 0);
    }

    void setCCPAPreference(int preference) {
        // The value is clamped before it is stored, so only 0 or 1 ever reach the file; for
        // example 2 and -1 are both saved as 0, and 1 is kept.
        getPrefs().edit().putInt("ccpa_user_preference", correctPreference(preference)).apply();
    }

    boolean hasDisabledExternalSDKs() {
        return getPrefs().getBoolean("has_disabled_external_sdks", false);
    }

    void setDisabledExternalSDKs(boolean isSdkDisabled) {
        getPrefs().edit().putBoolean("has_disabled_external_sdks", isSdkDisabled).apply();
    }

    void clear() {
        // Removes both keys at once, so later reads return the defaults 0 and false.
        getPrefs().edit().clear().apply();
    }

    // Only 0 and 1 are valid preferences; anything else falls back to 0
    private int correctPreference(int preference) {
        if (preference < 0 || preference > 1) {
            return 0;
        }
        return preference;
    }
}
