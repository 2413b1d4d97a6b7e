/*
 * Saves the chosen TCFType, and with it an optional consent, in a private SharedPreferences file,
 * and reads both back. Each write clears the file first, so flags from an earlier manual consent
 * never outlive a later write of the type alone.
 */
package games.my.mrgs.analytics.internal;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Nullable;

import com.appsflyer.AppsFlyerConsent;

/** The consent last given to AppsFlyer (its kind and, when set by the game, its flags), kept between runs. */
final class Storage {
    private static final String TYPE = "tcf_type";
    private static final String SUBJECT_TO_GDPR = "is_user_subject_to_gdpr";
    private static final String DATA_USAGE = "has_consent_for_data_usage";
    private static final String ADS_PERSONALIZATION = "has_consent_for_ads_personalization";

    private final SharedPreferences preferences;

    Storage(Context context) {
        preferences = context.getSharedPreferences("mrgs.analytics.consent", Context.MODE_PRIVATE);
    }

    /**
     * Both write methods store the type, so this is true once either has run.
     */
    boolean hasTctCache() {
        return preferences.contains(TYPE);
    }

    void write(TCFType type) {
        // The editor applies clear() before the puts, so the consent flags are dropped and
        // readConsent returns null afterwards.
        preferences.edit().clear().putString(TYPE, type.name()).apply();
    }

    void write(TCFType type, AppsFlyerConsent consent) {
        SharedPreferences.Editor editor = preferences.edit().clear().putString(TYPE, type.name())
                .putBoolean(SUBJECT_TO_GDPR, consent.isUserSubjectToGDPR());
        // A null flag is not stored; readConsent then reads it as false.
        if (consent.getHasConsentForDataUsage() != null) {
            editor.putBoolean(DATA_USAGE, consent.getHasConsentForDataUsage());
        }
        if (consent.getHasConsentForAdsPersonalization() != null) {
            editor.putBoolean(ADS_PERSONALIZATION, consent.getHasConsentForAdsPersonalization());
        }
        editor.apply();
    }

    @Nullable
    TCFType readTCFType() {
        String type = preferences.getString(TYPE, null);
        // valueOf throws IllegalArgumentException if the stored name is not a constant of TCFType.
        return type != null ? TCFType.valueOf(type) : null;
    }

    @Nullable
    AppsFlyerConsent readConsent() {
        // Without the GDPR key, no consent was written with the last type.
        if (!preferences.contains(SUBJECT_TO_GDPR)) {
            return null;
        }
        if (!preferences.getBoolean(SUBJECT_TO_GDPR, false)) {
            // A user not subject to GDPR gets the non-GDPR consent, whatever flags are stored.
            return AppsFlyerConsent.forNonGDPRUser();
        }
        // A flag that was never stored reads as false, so consent is never granted by a missing
        // value.
        return AppsFlyerConsent.forGDPRUser(preferences.getBoolean(DATA_USAGE, false),
                preferences.getBoolean(ADS_PERSONALIZATION, false));
    }
}
