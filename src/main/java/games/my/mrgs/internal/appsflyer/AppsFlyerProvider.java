/*
 * Contract a module implements so the SDK can pass a user id to AppsFlyer, read the AppsFlyer id,
 * and forward metric events and ad revenue.
 */
package games.my.mrgs.internal.appsflyer;

import java.util.Map;

/** A module that talks to AppsFlyer. */
public interface AppsFlyerProvider {

    void setCustomerUserId(String userId);

    String getAppsFlyerId();

    void dispatchMetricEvent(int metricId, int value, int level, int objectId);

    void dispatchMetricEvent(String metricCode, int value, int level, int objectId);

    void logAdRevenue(String monetizationNetwork, String mediationNetwork, String currencyCode, double revenue, Map params);
}
