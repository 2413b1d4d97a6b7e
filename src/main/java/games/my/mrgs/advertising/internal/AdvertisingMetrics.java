/*
 * Static helpers that each record one fixed negative metric id for an advertising failure event,
 * tagged with the caller's id parsed as an integer.
 */
package games.my.mrgs.advertising.internal;

import games.my.mrgs.MRGSMetrics;

@SuppressWarnings({"unused", "WeakerAccess", "RedundantSuppression"})
public abstract class AdvertisingMetrics {

    public static void appWasClosed(String id) {
        trackMetric(-8, id);
    }

    public static void appCrashed(String id) {
        trackMetric(-9, id);
    }

    public static void contentLoadingError(String id) {
        trackMetric(-10, id);
    }

    public static void hashCheckingError(String id) {
        trackMetric(-11, id);
    }

    public static void localHashCheckingError(String id) {
        trackMetric(-12, id);
    }

    public static void linkCheckingError(String id) {
        trackMetric(-14, id);
    }

    public static void zipExtractError(String id) {
        trackMetric(-15, id);
    }

    private static void trackMetric(int metricId, String id) {
        // The id string is parsed as an int, so "42" is sent as 42. A non-numeric or null id such
        // as "abc" makes the catch record -1 instead, so the event is still counted.
        try {
            MRGSMetrics.addMetric(metricId, 1, 0, Integer.parseInt(id));
        } catch (Exception e) {
            MRGSMetrics.addMetric(metricId, 1, 0, -1);
        }
    }
}
