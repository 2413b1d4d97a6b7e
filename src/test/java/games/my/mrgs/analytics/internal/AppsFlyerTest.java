/*
 * Tests the analytics module's AppsFlyer integration from a started app. @Before starts the app
 * and clears events recorded at startup, and @After logs the user out and stops the app. Most
 * tests act through public SDK calls, or feed answers straight to the billing and payment
 * handlers. They then use event to poll AppsFlyerLib's recorded events until one with the given
 * name and key value appears. Other tests read af's launches, consent, additionalData or
 * uninstallToken, or the integration diagnostics.
 */
package games.my.mrgs.analytics.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.appsflyer.AppsFlyerConsent;
import com.appsflyer.AppsFlyerLib;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSMetrics;
import games.my.mrgs.MRGSPurchaseEvent;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.StartedApp;
import games.my.mrgs.analytics.MRGSAnalytics;
import games.my.mrgs.analytics.MRGSAppsFlyer;
import games.my.mrgs.analytics.MRGSAppsFlyerParams;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.SdkBackend;
import games.my.mrgs.internal.bus.CoreDispatcher;
import games.my.mrgs.internal.config.MRGSConfig;
import games.my.mrgs.internal.config.MRGSRemoteConfig;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.tracker.Tracker;
import games.my.mrgs.utils.MRGSSharedPreferences;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** AppsFlyer's jobs (analytics module), from the app's start; the AppsFlyer stand-in shows what reached it. */
@RunWith(RobolectricTestRunner.class)
public class AppsFlyerTest {
    private final AppsFlyerLib af = AppsFlyerLib.getInstance();
    private MRGSAppsFlyer appsFlyer;
    private StartedApp app;

    @Before
    public void startApp() throws Exception {
        app = StartedApp.start();
        appsFlyer = MRGSAnalytics.getInstance().getAppsFlyer();
        // Drops events recorded during startup, so each test matches only what it caused itself.
        af.events.clear();
    }

    @After
    public void stopApp() {
        // Logs out any user id a test set before the app is stopped.
        MRGSUsers.getInstance().logoutCurrentUser();
        app.stop();
    }

    /** The latest event of that name whose value under key is value, once it arrived. */
    private Map<String, Object> event(String name, String key, Object value) throws InterruptedException {
        List<Map<String, Object>> found = new ArrayList<>();
        StartedApp.await(() -> {
            for (AppsFlyerLib.Event event : af.events) {
                if (event.name.equals(name) && value.equals(event.values.get(key))) {
                    found.add(event.values);
                }
            }
            return !found.isEmpty();
        });
        return found.get(found.size() - 1);
    }

    @Test
    public void startsFromTheSettingsFileWithTheApp() {
        // Startup alone must have launched AppsFlyer at least once.
        assertTrue(af.launches > 0);
        AnalyticsDiagnostic diagnostic = MRGSIntegrationCheck.getDiagnosticInfo(AnalyticsDiagnostic.class);
        String result = diagnostic.getIntegrationResult();
        assertTrue(result, result.contains("isInitialized:: true") && result.contains("isStartCalled: true")
                && result.contains("isForwardPaymentsEnabled: true") && result.contains("isForwardMetricsEnabled: true"));
        // The settings info must show the dev key masked.
        assertTrue(diagnostic.getSettingsInfo(), diagnostic.getSettingsInfo().contains("devKey='st****ey'"));
        // the start request succeeded: nothing to recommend
        assertEquals("", diagnostic.getRecommendations());
    }

    @Test
    public void eventCarriesTheDeviceAndUserIds() throws Exception {
        MRGSUsers.getInstance().setUserId("player-4");
        // The event's parameters are passed as a JSON string.
        appsFlyer.sendEvent("level_up", "{\"level\":\"7\"}");

        Map<String, Object> values = event("level_up", "level", "7");
        // Besides its own level parameter, the event must carry sender "client" and both MRGS ids.
        assertEquals("client", values.get("sender"));
        assertEquals("player-4", values.get("mrgs_user_id"));
        assertNotNull(values.get("mrgs_device_id"));
    }

    @Test
    public void mrgsUserIsTheCustomerUserIdAndTheInstallIdIsStable() {
        MRGSUsers.getInstance().setUserId("player-5");

        assertEquals("player-5", appsFlyer.getCustomerUserId());
        String id = appsFlyer.getAppsFlyerId();
        assertFalse(id.isEmpty());
        // The core service must report the same install id.
        assertEquals(id, MRGServiceImpl.getInstance().getAppsFlyerId());
    }

    @Test
    public void conversionDataIsReplayedToAListenerSetLater() {
        List<String> received = new ArrayList<>();
        appsFlyer.setConversionListener(new MRGSAppsFlyer.MRGSAppsFlyerConversionListener() {
            public void onConversionDataSuccess(String data) {
                received.add(data);
            }

            public void onConversionDataFail(String error) {
                received.add(error);
            }

            public void onAppOpenAttribution(String data) {
                received.add(data);
            }

            public void onAttributionFailure(String error) {
                received.add(error);
            }
        });

        // Checked without any wait: setConversionListener itself must deliver the earlier
        // conversion data, with af_status Organic, exactly once.
        assertEquals(1, received.size());
        assertTrue(received.get(0), received.get(0).contains("\"af_status\":\"Organic\""));
    }

    @Test
    public void consentStartsAnAppsFlyerThatWaitsForIt() throws Exception {
        // setWaitForTCF(30) makes this separate AppsFlyerImpl hold back its launch at start.
        // launches stays unchanged after start and rises by exactly one after setConsentData.
        MRGSAppsFlyerParams params = MRGSAppsFlyerParams.init("stand-in-dev-key");
        params.setWaitForTCF(30);
        AppsFlyerImpl waiting = new AppsFlyerImpl();
        waiting.init(MRGService.getAppContext(), params, false);
        int launches = af.launches;

        waiting.start(app.activity.get());
        assertEquals(launches, af.launches);
        waiting.setConsentData(AppsFlyerConsent.forGDPRUser(true, false));

        assertEquals(launches + 1, af.launches);
        assertEquals(Boolean.TRUE, af.consent.isUserSubjectToGDPR());
        assertEquals(Boolean.FALSE, af.consent.getHasConsentForAdsPersonalization());
        // The consent also produces an mrgs_dma_start event, with dataUsage true and
        // isUserSubjectToGDPR true.
        assertEquals(true, event("mrgs_dma_start", "dataUsage", true).get("isUserSubjectToGDPR"));
    }

    @Test
    public void validatedStorePurchaseIsReported() throws Exception {
        // the test's own answer: the purchase is paid and validated for the first time
        SdkBackend.answerReceiptChecksPaid(app.backend);
        // 4990000 micros must arrive as af_revenue 4.99, compared within 1e-9.
        String sku = new JSONObject().put("productId", "gems_100").put("type", "inapp")
                .put("price_amount_micros", 4990000).put("price_currency_code", "EUR").toString();
        String purchase = new JSONObject().put("orderId", "GPA.7").put("productId", "gems_100").toString();
        MRGService.getInstance().sendPurchaseEvent(MRGSPurchaseEvent.google(sku, purchase, "sig"));

        Map<String, Object> values = event("af_purchase", "af_order_id", "GPA.7");
        assertEquals("gems_100", values.get("af_content_id"));
        assertEquals("EUR", values.get("af_currency"));
        assertEquals(4.99, (Double) values.get("af_revenue"), 1e-9);
    }

    @Test
    public void validatedGooglePurchaseFromTheCoreIsReported() throws Exception {
        // The core's Google purchase path is answered paid at 1.99 USD; this purchase has no sku
        // JSON and carries a purchaseToken.
        app.answerGooglePurchasesPaid(1.99, "USD");
        String purchase = new JSONObject().put("orderId", "GPA.8").put("productId", "coins_8").put("purchaseToken", "t-8").toString();
        MRGService.getInstance().sendPurchaseEvent(MRGSPurchaseEvent.google(purchase, "sig"));

        Map<String, Object> values = event("af_purchase", "af_order_id", "GPA.8");
        assertEquals("coins_8", values.get("af_content_id"));
        assertEquals(1.99, (Double) values.get("af_revenue"), 1e-9);
    }

    @Test
    public void unpaidOrAnswerlessChecksAreNotReported() throws Exception {
        // the stand-in answers the store payment check unpaid
        MRGSMap check = new MRGSMap();
        check.put("GET", new MRGSMap("action", "payments_catappult_add"));
        check.put("POST", new MRGSMap("transactionId", "cat-1"));
        MRGSTransferManager.addToSendingBuffer(check);
        // Waits until the back end has received the catappult check.
        StartedApp.await(() -> app.backend.actions().toString().contains("payments_catappult_add"));
        // an answer whose request had no POST is dropped, not thrown into the transfer manager
        new BillingCheckHandler().uploadFinished("{\"action\":\"BankCheckReceipt\",\"status\":0}",
                new MRGSMap("SENDING_PARAMS", new MRGSMap()));

        // A negative check: after a short sleep and a drained main looper, no af_purchase may have
        // been recorded.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertFalse(af.events.toString(), af.events.toString().contains("af_purchase"));
    }

    @Test
    public void storePaymentCheckReportsTrialsSubscriptionsAndPurchases() throws Exception {
        // Feeds a catappult answer straight to PaymentCheckHandler, each product keyed by
        // transactionId cat-2. The trial becomes af_start_trial with revenue 0, and the new
        // subscription becomes af_subscribe with 4.99 and new_subscription. The quantity-2 product
        // becomes af_purchase with af_quantity 2. Revenues here are Float, unlike the Double in
        // the purchase tests.
        new PaymentCheckHandler("catappult").uploadFinished(new JSONObject().put("status", 200).put("response",
                new JSONObject("{\"status\":0,\"products\":["
                        + "{\"productId\":\"vip\",\"price\":4.99,\"currency\":\"USD\",\"isSubscription\":true,\"isTrialPeriod\":true},"
                        + "{\"productId\":\"vip\",\"price\":4.99,\"currency\":\"USD\",\"isSubscription\":true,\"isNewSubscription\":true},"
                        + "{\"productId\":\"gems\",\"price\":0.99,\"currency\":\"USD\",\"quantity\":2}]}")).toString(),
                new MRGSMap("POST", new MRGSMap("transactionId", "cat-2")));

        assertEquals(0f, event("af_start_trial", "trial_method", "catappult").get("af_revenue"));
        Map<String, Object> subscription = event("af_subscribe", "af_order_id", "cat-2");
        assertEquals(4.99f, subscription.get("af_revenue"));
        assertEquals(true, subscription.get("new_subscription"));
        assertEquals(2, event("af_purchase", "af_order_id", "cat-2").get("af_quantity"));
    }

    @Test
    public void metricsAreForwardedButNotNegativeIds() throws Exception {
        // Metric -1 must not reach AppsFlyer. Metric 42 arrives as an event named "42", with
        // value, level and objectId as the strings "3", "2" and "7".
        MRGSMetrics.addMetric(-1, 1, 1, 1);
        MRGSMetrics.addMetric(42, 3, 2, 7);

        Map<String, Object> values = event("42", "value", "3");
        assertEquals("2", values.get("af_level"));
        assertEquals("7", values.get("objectId"));
        assertFalse(af.events.toString().contains("-1 {"));
    }

    @Test
    public void adRevenueIsReportedWhenTheRemoteConfigSaysSo() throws Exception {
        // Turns on ad revenue reporting in the remote config, fetches it and waits until the
        // latest config says so before any revenue is tracked.
        app.backend.setRemoteConfig(new JSONObject("{\"appsflyer\":{\"adRevenueReportingEnabled\":1}}"));
        MRGSRemoteConfig.getInstance().fetch();
        StartedApp.await(() -> {
            MRGSConfig config = MRGSRemoteConfig.getInstance().getLatestConfig();
            return config != null && config.isAfAdRevenueReportingEnabled();
        });

        // The networks, currency, amount and placement passed here must come back under the
        // af_ad_revenue keys checked below.
        Tracker.getInstance().trackAdRevenue("Unity Ads", "ApplovinMax", "USD", 0.012, Collections.singletonMap("placement", "menu"));

        Map<String, Object> values = event("af_ad_revenue", "placement", "menu");
        assertEquals("Unity Ads", values.get("monetization_network"));
        assertEquals("ApplovinMax", values.get("mediation_network"));
        assertEquals(0.012, (Double) values.get("af_revenue"), 1e-9);
    }

    @Test
    public void cumulativeSessionMilestonesAreSentOnce() throws Exception {
        // a first install that has played 31 minutes in earlier sessions
        MRGS.setUserDefaults("allSessionKey", 1860L);
        MRGSSharedPreferences.newInstance("mrgservice.comon.analytics_shared_preferences").edit()
                .putBoolean("allow_send_session_time_to_user", true).apply();

        // Cycles the activity to trigger the milestone check and waits for the 30-minute event. A
        // second cycle then must not send either milestone again.
        app.activity.pause().stop().start();
        event("mrgs_cumulative_session_time_30min", "sender", "client");
        app.activity.stop().start();
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();

        List<String> names = new ArrayList<>();
        for (AppsFlyerLib.Event event : af.events) {
            names.add(event.name);
        }
        assertEquals(1, Collections.frequency(names, "mrgs_cumulative_session_time_10min"));
        assertEquals(1, Collections.frequency(names, "mrgs_cumulative_session_time_30min"));
        assertFalse(names.contains("mrgs_cumulative_session_time_60min"));
    }

    @Test
    public void userChangeSendsTheLoginAndIdentifiersAndPushTokenIsTheUninstallToken() throws Exception {
        // A user change must send mrgs_user_login and set the user and device ids as AppsFlyer
        // additional data.
        MRGSUsers.getInstance().setUserId("player-11");

        event("mrgs_user_login", "mrgs_user_id", "player-11");
        StartedApp.await(() -> "player-11".equals(af.additionalData.get("mrgs_user_id")));
        assertNotNull(af.additionalData.get("mrgs_device_id"));
        // A Firebase push token dispatched on the core bus must become AppsFlyer's uninstall
        // token.
        CoreDispatcher.INSTANCE.dispatchFirebasePushToken("push-11");
        StartedApp.await(() -> "push-11".equals(af.uninstallToken));
    }
}
