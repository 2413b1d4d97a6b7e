package games.my.mrgs.showcase.internal.metrics;

import games.my.mrgs.MRGSMetrics;

/**
 * The showcase's metrics, with the ids the cross-promo adverts use: -8 the showcase was closed,
 * -11 a downloaded file failed its hash check, -12 a cached file failed it.
 */
public final class AdsMetrics {

    private AdsMetrics() {
    }

    public static void appWasClosed(String id) {
        trackMetric(-8, id);
    }

    public static void hashCheckingError(String id) {
        trackMetric(-11, id);
    }

    public static void localHashCheckingError(String id) {
        trackMetric(-12, id);
    }

    /** The roller or campaign id goes as a number; one that is not a number goes as -1. */
    private static void trackMetric(int metricId, String id) {
        int objectId;
        try {
            objectId = Integer.parseInt(id);
        } catch (NumberFormatException e) {
            objectId = -1;
        }
        MRGSMetrics.addMetric(metricId, 1, 0, objectId);
    }
}
