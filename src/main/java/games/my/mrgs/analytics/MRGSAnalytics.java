package games.my.mrgs.analytics;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.analytics.internal.AnalyticsImpl;

import java.util.Map;

/**
 * The SDK's analytics: AppsFlyer, set up by the analytics module from the settings file's
 * "AppsFlyer" section (or MRGSAppsFlyerParams).
 */
public abstract class MRGSAnalytics {

    private static volatile MRGSAnalytics instance;

    @NonNull
    public static MRGSAnalytics getInstance() {
        MRGSAnalytics analytics = instance;
        if (analytics == null) {
            synchronized (MRGSAnalytics.class) {
                analytics = instance;
                if (analytics == null) {
                    instance = analytics = new AnalyticsImpl();
                }
            }
        }
        return analytics;
    }

    @NonNull
    public abstract MRGSAppsFlyer getAppsFlyer();

    /**
     * @deprecated use {@link MRGSAppsFlyer#sendEvent(String, Map)}.
     */
    @Deprecated
    public abstract void sendEvent(@NonNull String eventName, @Nullable Map params);
}
