/*
 * Provides static helpers for the AppsFlyer module: finding its settings, recognizing subscription
 * product types and converting micro-unit prices. Settings passed in code take priority; otherwise
 * the "AppsFlyer" JSON section of the automatic config is converted, and only when it exists and
 * enable is true.
 */
package games.my.mrgs.analytics.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.analytics.MRGSAppsFlyerParams;

import java.util.Map;

import org.json.JSONObject;

/*
    This contains common util methods and util methods specific for AppsFlyer module.
*/
abstract class AppsFlyerUtils {

    @Nullable
    public static MRGSAppsFlyerParams findParams(@NonNull Map manualParams, @NonNull Map autoParams) {
        // Manual settings are keyed by the params class object itself.
        if (manualParams.containsKey(MRGSAppsFlyerParams.class)) {
            return (MRGSAppsFlyerParams) manualParams.get(MRGSAppsFlyerParams.class);
        } else {
            JSONObject json = (JSONObject) autoParams.get("AppsFlyer");
            return fromJson(json);
        }
    }

    @Nullable
    private static MRGSAppsFlyerParams fromJson(@Nullable JSONObject json) {
        MRGSAppsFlyerParams params = null;

        // Returns null when the section is missing or enable is false or absent, so a disabled
        // config behaves like no config.
        if (json != null && json.optBoolean("enable", false)) {
            params = MRGSAppsFlyerParams.init(json.optString("app_key"));
            params.setAppInviteOneLink(json.optString("appInviteOneLinkID"));
            params.setDebuggable(json.optBoolean("debug", false));
            params.setForwardMetricsEnabled(json.optBoolean("forwardMetrics", false));
            // Inverted flag: payments are forwarded unless dontForwardReportedPayments is true.
            params.setForwardPaymentsEnabled(!json.optBoolean("dontForwardReportedPayments", false));
            params.setUseDeviceIdAsUserId(json.optBoolean("useDeviceIdAsUserId", false));
            params.setWaitForCustomerUserIdEnabled(json.optBoolean("userIdWaitEnabled", false));
            // Unified deep linking defaults to on, while the other boolean flags default to off
            // and waitForTCF defaults to 0.
            params.setUnifiedDeepLinkingEnabled(json.optBoolean("unifiedDeepLinkingEnabled", true));
            params.setUninstallMeasurementEnabled(json.optBoolean("uninstallMeasurementEnabled", false));
            params.setWaitForTCF(json.optInt("waitForTCF", 0));
        }

        return params;
    }

    public static boolean isSubscriptions(@Nullable String productType) {
        return "subs".equals(productType);
    }

    /**
     * Returns null instead of throwing when the string is null or not a number, after logging it;
     * e.g. "990000" gives 0.99. Callers treat null as a missing price.
     */
    public static Double priceMicrosToRevenue(@Nullable String priceMicros) {
        try {
            return Double.parseDouble(priceMicros) * 1.0E-6D;
        } catch (Exception e) {
            MRGSLog.error("MRGSAppsflyer, couldn't convert priceMicros to revenue: " + priceMicros, e);
        }
        return null;
    }
}
