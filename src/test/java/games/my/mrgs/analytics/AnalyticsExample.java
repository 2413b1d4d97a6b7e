/*
 * Walks the analytics module through three steps that reach AppsFlyer, then an AppLovin revenue,
 * and prints the results. StartedApp.start boots the app and its BackendServer. show sleeps 1.5 s,
 * calls StartedApp.await, prints af.events and then clears them, so each step prints only its own
 * events. The purchase is sent twice: first with the back end's default answer, then after
 * answerReceiptChecksPaid with a new order id. The revenue step prints the back end's tracked
 * events instead, with the paid-revenue listener switched on only around it.
 */
package games.my.mrgs.analytics;

import com.appsflyer.AppsFlyerLib;

import games.my.mrgs.MRGSPurchaseEvent;
import games.my.mrgs.MRGService;
import games.my.mrgs.StartedApp;
import games.my.mrgs.applovin.MRGSAppLovin;
import games.my.mrgs.applovin.internal.AppLovinUtils;
import games.my.mrgs.internal.SdkBackend;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/**
 * README example: the app starts (and with it AppsFlyer), sends an AppsFlyer event, has a store
 * purchase checked by the back end and reports an AppLovin MAX revenue as the Unity plugin hands it.
 * Run it with: mvn -B -q test -Dtest=AnalyticsExample
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsExample {
    /**
     * The AppsFlyerLib instance whose launches and recorded events are read directly.
     */
    private final AppsFlyerLib af = AppsFlyerLib.getInstance();

    private void show(String what) throws InterruptedException {
        Thread.sleep(1500);
        StartedApp.await(() -> true);
        System.out.println("== " + what + ", what reached AppsFlyer:");
        for (AppsFlyerLib.Event event : af.events) {
            System.out.println("   " + event);
        }
        af.events.clear();
    }

    @Test
    public void run() throws Exception {
        StartedApp app = StartedApp.start();
        MRGSAppsFlyer appsFlyer = MRGSAnalytics.getInstance().getAppsFlyer();
        System.out.println("== AppsFlyer started " + af.launches + " time(s), install id " + appsFlyer.getAppsFlyerId());
        // Drops events left from startup, so the first show prints only what level_up produced.
        af.events.clear();

        appsFlyer.sendEvent("level_up", Collections.singletonMap("level", "7"));
        show("an event sent");

        // price_amount_micros 4990000 means 4.99 in EUR.
        String sku = new JSONObject().put("productId", "gems_100").put("type", "inapp")
                .put("price_amount_micros", 4990000).put("price_currency_code", "EUR").toString();
        String purchase = new JSONObject().put("orderId", "GPA.1").put("productId", "gems_100").toString();
        MRGService.getInstance().sendPurchaseEvent(MRGSPurchaseEvent.google(sku, purchase, "sig"));
        show("a purchase checked by the back-end stand-in (it answers unpaid)");

        // the example's own answer: paid, and validated for the first time
        SdkBackend.answerReceiptChecksPaid(app.backend);
        MRGService.getInstance().sendPurchaseEvent(MRGSPurchaseEvent.google(sku, purchase.replace("GPA.1", "GPA.2"), "sig"));
        show("a purchase the back end answered paid");

        MRGSAppLovin.getInstance().enablePaidRevenueListener(true);
        AppLovinUtils.onAdRevenuePaid("{\"adUnitId\":\"unit-1\",\"adFormat\":\"REWARDED\",\"networkName\":\"Unity Ads\","
                + "\"revenue\":0.02,\"revenuePrecision\":\"exact\"}");
        // No call to show here: the revenue goes to the tracker, so the printed lines are the
        // events the back end recorded.
        Thread.sleep(1500);
        System.out.println("== an AppLovin MAX revenue from Unity, the tracker's events at the back end:");
        for (JSONObject event : app.backend.trackedEvents()) {
            System.out.println("   " + event);
        }
        MRGSAppLovin.getInstance().enablePaidRevenueListener(false);
        app.stop();
    }
}
