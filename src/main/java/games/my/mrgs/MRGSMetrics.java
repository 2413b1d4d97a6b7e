package games.my.mrgs;

import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.appsflyer.AppsFlyerProvider;
import games.my.mrgs.metrics.MetricEvent;
import games.my.mrgs.metrics.MetricsCenter;

/**
 * SDK metrics: each one is stored and sent to the back end with the next metrics batch, and handed
 * to the AppsFlyer module, which forwards it if its settings say so.
 */
public final class MRGSMetrics {

    private MRGSMetrics() {
    }

    public static void addMetric(int metricId, int value, int level, int objectId) {
        MetricsCenter.getInstance().addEvent(new MetricEvent(metricId, value, level, objectId));
        AppsFlyerProvider appsFlyer = MRGServiceImpl.getInstance().getAppsFlyerProvider();
        if (appsFlyer != null) {
            appsFlyer.dispatchMetricEvent(metricId, value, level, objectId);
        }
    }
}
