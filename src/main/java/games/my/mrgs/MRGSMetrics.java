package games.my.mrgs;

import games.my.mrgs.metrics.MetricEvent;
import games.my.mrgs.metrics.MetricsCenter;

/** SDK metrics: each one is stored and sent to the back end with the next metrics batch. */
public final class MRGSMetrics {

    private MRGSMetrics() {
    }

    public static void addMetric(int metricId, int value, int level, int objectId) {
        MetricsCenter.getInstance().addEvent(new MetricEvent(metricId, value, level, objectId));
    }
}
