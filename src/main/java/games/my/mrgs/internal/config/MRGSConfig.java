/*
 * Parses the remote config JSON once, in the constructor, into final fields. Missing parts give
 * false flags and null sub-configs instead of errors. MRGSRemoteConfig builds it both from each
 * back-end answer and from the cached copy.
 */
package games.my.mrgs.internal.config;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

/**
 * The SDK's remote config, as the back end sends it: flags are 1 (on) or 0, each part in its own
 * object.
 */
public final class MRGSConfig {

    private final boolean afAdRevenueReportingEnabled;
    private final boolean afValidateAndLogInAppPurchaseEnabled;
    @Nullable
    private final ShowcaseConfig showcaseConfig;
    @Nullable
    private final ZonePlayConfig zonePlayConfig;

    public MRGSConfig(@NonNull JSONObject json) {
        JSONObject appsFlyer = json.optJSONObject("appsflyer");
        // Only the value 1 turns a flag on; a missing appsflyer object, a missing key, or any
        // other number, 2 included, gives false.
        afAdRevenueReportingEnabled = appsFlyer != null && appsFlyer.optInt("adRevenueReportingEnabled", 0) == 1;
        afValidateAndLogInAppPurchaseEnabled = appsFlyer != null && appsFlyer.optInt("validateAndLogInAppPurchaseEnabled", 0) == 1;
        JSONObject showcase = json.optJSONObject("showcase");
        // An absent or non-object "showcase" gives null, which getShowcaseConfig passes on, so
        // callers must check for it.
        showcaseConfig = showcase != null ? new ShowcaseConfig(showcase) : null;
        JSONObject zonePlay = json.optJSONObject("zonePlay");
        zonePlayConfig = zonePlay != null ? new ZonePlayConfig(zonePlay) : null;
    }

    public boolean isAfAdRevenueReportingEnabled() {
        return afAdRevenueReportingEnabled;
    }

    public boolean isAfValidateAndLogInAppPurchaseEnabled() {
        return afValidateAndLogInAppPurchaseEnabled;
    }

    @Nullable
    public ShowcaseConfig getShowcaseConfig() {
        return showcaseConfig;
    }

    @NonNull
    @Override
    public String toString() {
        return "MRGSConfig{afAdRevenueReportingEnabled=" + afAdRevenueReportingEnabled
                + ", afValidateAndLogInAppPurchaseEnabled=" + afValidateAndLogInAppPurchaseEnabled
                + ", zonePlay=" + zonePlayConfig + "}";
    }
}
