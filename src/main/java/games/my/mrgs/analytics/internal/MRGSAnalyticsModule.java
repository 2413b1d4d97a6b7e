/*
 * Connects the shared analytics singleton to the service lifecycle and acts as the AppsFlyer
 * provider for other modules. init resolves AppsFlyer params, initializes the singleton with the
 * service context and records each outcome in diagnostics. Only after a successful init does it
 * register named delegates: receipt and payment checks when payment forwarding is on, and an
 * "online" listener. Every later callback fetches the same instance through
 * MRGSAnalytics.getInstance() and casts it to AnalyticsImpl/AppsFlyerImpl, so it relies on the
 * singleton being those types. Metric dispatch is gated per call by the forward-metrics flag, then
 * turned into a named event with string values.
 */
package games.my.mrgs.analytics.internal;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.analytics.MRGSAnalytics;
import games.my.mrgs.analytics.MRGSAppsFlyerParams;
import games.my.mrgs.internal.MRGSLifecycleModule;
import games.my.mrgs.internal.MRGSModules;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.appsflyer.AppsFlyerProvider;
import games.my.mrgs.internal.config.MRGSConfig;
import games.my.mrgs.internal.config.MRGSRemoteConfig;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;

import java.util.HashMap;
import java.util.Map;

final class MRGSAnalyticsModule extends MRGSLifecycleModule implements AppsFlyerProvider {

    @Override
    public boolean init(@NonNull MRGService mrgService,
                        @NonNull MRGServiceParams bundle,
                        Map afParams,
                        Map afExtras) {

        // Diagnostics are fetched and given the params before init runs, so they are recorded even
        // when init fails.
        AnalyticsDiagnostic analyticsDiagnostic = MRGSIntegrationCheck.getDiagnosticInfo(AnalyticsDiagnostic.class);
        // A single params object is resolved from both the params and extras maps, and it is used
        // for diagnostics and for init alike.
        final MRGSAppsFlyerParams lastParams = AppsFlyerUtils.findParams(afParams, afExtras);
        analyticsDiagnostic.setParams(lastParams);

        MRGServiceImpl impl = (MRGServiceImpl) mrgService;
        final Context context = impl.getContext();
        AnalyticsImpl analytics = (AnalyticsImpl) MRGSAnalytics.getInstance();
        // This result gates every registration below and is the module's return value, so a failed
        // init leaves no delegates registered.
        boolean success = analytics.init(context, bundle, lastParams);
        analyticsDiagnostic.setEnabled(success);
        // The cast runs whether or not init succeeded; the payment flag is then read only if
        // success is true, because of short-circuit evaluation.
        AppsFlyerImpl af = (AppsFlyerImpl) analytics.getAppsFlyer();
        if (success && af.isForwardPaymentsEnabled()) {
            analyticsDiagnostic.forwardPaymentsEnabled();
            // Two handlers are registered under separate keys, and both are tied to payment
            // forwarding.
            BillingCheckHandler billingDelegate = new BillingCheckHandler();
            impl.registerTransferManagerDelegate("BankCheckReceipt", billingDelegate);

            PaymentCheckHandler catappultDelegate = new PaymentCheckHandler("catappult");
            impl.registerTransferManagerDelegate("payments_catappult_add", catappultDelegate);
        }

        // Only the diagnostic is set here; dispatchMetricEvent checks the flag again on every
        // call, so this is not a one-time switch.
        if (success && isForwardMetricsEnabled()) {
            analyticsDiagnostic.forwardMetricsEnabled();
        }

        if (success) {
            final OnlineActionListener onlineListener = new OnlineActionListener() {
                @Override
                public void onOnline() {
                    // The listener looks up the singleton when it fires rather than capturing it,
                    // so it tracks a session on whatever instance is current.
                    AnalyticsImpl analytics = (AnalyticsImpl) MRGSAnalytics.getInstance();
                    analytics.trackTotalSession();
                }
            };
            impl.registerTransferManagerDelegate("online", onlineListener);
        }
        return success;
    }

    @NonNull
    @Override
    public String getName() {
        return MRGSModules.ANALYTICS.moduleName;
    }

    public String getVersion() {
        return "6.38.4";
    }

    public String getBuild() {
        return String.valueOf(11443);
    }

    @Override
    public String getVersionString() {
        // Joins version and build with a colon, giving "6.38.4:11443".
        return getVersion() + ":" + getBuild();
    }

    @Override
    public void onAppStart(@NonNull Activity activity) {
        AnalyticsImpl analytics = (AnalyticsImpl) MRGSAnalytics.getInstance();
        // Runs on app start, while onStart below only tracks a session, so start must come first
        // for session tracking to have a started instance.
        analytics.start(activity);
    }

    @Override
    public void onStart(Activity activity) {
        AnalyticsImpl analytics = (AnalyticsImpl) MRGSAnalytics.getInstance();
        analytics.trackTotalSession();
    }

    @Override
    @Nullable
    public String getAppsFlyerId() {
        AnalyticsImpl analytics = (AnalyticsImpl) MRGSAnalytics.getInstance();
        AppsFlyerImpl af = (AppsFlyerImpl) analytics.getAppsFlyer();
        // May be null, as the annotation allows; callers must handle that.
        return af.getAppsFlyerId();
    }

    @Override
    public void setCustomerUserId(String customUserId) {
        AnalyticsImpl analytics = (AnalyticsImpl) MRGSAnalytics.getInstance();
        AppsFlyerImpl af = (AppsFlyerImpl) analytics.getAppsFlyer();
        af.setCustomerUserId(customUserId);
    }

    @Override
    public void dispatchMetricEvent(int metricId, int value, int level, int objectId) {
        // If forwarding is disabled, the metric is logged at debug level and dropped, and nothing
        // is queued for later.
        if (!isForwardMetricsEnabled()) {
            MRGSLog.d("Forward Metrics is disabled couldn't send metric with id: " + metricId);
            return;
        }

        MRGSMap eventData = new MRGSMap();
        eventData.put("metricId", metricId);
        eventData.put("value", value);
        eventData.put("level", level);
        eventData.put("objectId", objectId);
        processMetricAction(eventData);
    }

    @Override
    public void dispatchMetricEvent(String metricCode, int value, int level, int objectId) {
        if (!isForwardMetricsEnabled()) {
            MRGSLog.d("Forward Metrics is disabled couldn't send metric with metric code: " + metricCode);
            return;
        }

        MRGSMap eventData = new MRGSMap();
        // Only "metricCode" is put and no "metricId", so processMetricAction falls back to this
        // code as the event name.
        eventData.put("metricCode", metricCode);
        eventData.put("value", value);
        eventData.put("level", level);
        eventData.put("objectId", objectId);
        processMetricAction(eventData);
    }


    private boolean isForwardMetricsEnabled() {
        AnalyticsImpl analytics = (AnalyticsImpl) MRGSAnalytics.getInstance();
        AppsFlyerImpl af = (AppsFlyerImpl) analytics.getAppsFlyer();
        // Reads the flag live on each call instead of caching it from init.
        return af.isForwardMetricsEnabled();
    }
    
    @Override
    public void logAdRevenue(@NonNull String monetizationNetwork, String mediationNetwork, String currencyCode, double revenue, @Nullable Map otherParams) {
        MRGSConfig config = MRGSRemoteConfig.getInstance().getLatestConfig();
        // If no latest config exists or ad-revenue reporting is off, the revenue is dropped
        // without a log.
        if (config != null && config.isAfAdRevenueReportingEnabled()) {
            AppsFlyerAdRevenue.INSTANCE.logAdRevenue(monetizationNetwork, mediationNetwork, currencyCode, revenue, otherParams);
        }
    }

    private void processMetricAction(@NonNull MRGSMap eventData) {

        MRGSAnalytics analytics = MRGSAnalytics.getInstance();

        Integer metricId = (Integer) eventData.get("metricId");
        // A negative id is dropped silently. For example, -1 returns here, while 42 goes on to
        // become the event name "42".
        if (metricId != null && metricId < 0) {
            return;
        }

        String eventName = null;
        if (metricId != null) {
            eventName = String.valueOf(metricId);
        }
        // The metric code is used only when there is no metricId, so the numeric overload always
        // wins.
        if (eventName == null) {
            eventName = (String) eventData.get("metricCode");
        }

        // Reached when the string overload was given a null code.
        if (eventName == null) {
            MRGSLog.vp("MRGSAnalytics cannot send addMetric, cause eventName is null");
            return;
        }

        // Every value is turned into a string, so 5 becomes "5". The level goes in twice, under
        // "level" and "af_level".
        Map<String, String> eventValue = new HashMap<>(4);
        eventValue.put("value", String.valueOf(eventData.get("value")));
        eventValue.put("level", String.valueOf(eventData.get("level")));
        eventValue.put("af_level", String.valueOf(eventData.get("level")));
        eventValue.put("objectId", String.valueOf(eventData.get("objectId")));
        analytics.getAppsFlyer().sendEvent(eventName, eventValue);
    }
}
