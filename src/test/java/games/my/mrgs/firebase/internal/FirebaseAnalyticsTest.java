/*
 * Checks what the SDK passes to Firebase Analytics. It registers a measurement event listener that
 * copies each event's name into its params bundle under "event" and keeps every bundle. The app is
 * started fresh for each test through StartedApp and stopped afterwards. event polls the kept
 * bundles until one has the wanted name and a given key equal to the value, so tests can pick
 * their event out from others logged at the same time.
 */
package games.my.mrgs.firebase.internal;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import com.google.android.gms.measurement.api.AppMeasurementSdk;

import games.my.mrgs.MRGSPurchaseEvent;
import games.my.mrgs.MRGService;
import games.my.mrgs.StartedApp;
import games.my.mrgs.tracker.Tracker;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Firebase module: what reaches Firebase Analytics (its measurement's own event listener shows it). */
@RunWith(RobolectricTestRunner.class)
public class FirebaseAnalyticsTest {
    /**
     * A CopyOnWriteArrayList lets event iterate the list while the listener is still adding to it.
     */
    private final List<Bundle> logged = new CopyOnWriteArrayList<>();
    private StartedApp app;

    @Before
    public void startApp() throws Exception {
        app = StartedApp.start();
        AppMeasurementSdk.getInstance(RuntimeEnvironment.getApplication()).registerOnMeasurementEventListener(
                (origin, name, params, timestamp) -> {
                    params.putString("event", name);
                    logged.add(params);
                });
    }

    @After
    public void stopApp() {
        app.stop();
    }

    private Bundle event(String name, String key, String value) throws InterruptedException {
        Bundle[] found = new Bundle[1];
        StartedApp.await(() -> {
            for (Bundle params : logged) {
                // The loop doesn't stop at the first match, so the last matching bundle is the one
                // returned.
                if (name.equals(params.getString("event")) && value.equals(params.getString(key))) {
                    found[0] = params;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void validatedGooglePurchaseIsAFirebasePurchase() throws Exception {
        // The back end answers Google purchases as paid at 2.49 EUR. The logged purchase carries
        // that price and currency and is found by its productId.
        app.answerGooglePurchasesPaid(2.49, "EUR");
        String purchase = new JSONObject().put("orderId", "GPA.9").put("productId", "pass_9").put("purchaseToken", "t-9").toString();
        MRGService.getInstance().sendPurchaseEvent(MRGSPurchaseEvent.google(purchase, "sig"));

        Bundle params = event("purchase", "item_id", "pass_9");
        assertEquals("EUR", params.getString("currency"));
        assertEquals(2.49, params.getDouble("value"), 1e-9);
        assertEquals("false", params.getString("is_test_purchase"));
    }

    @Test
    public void adRevenueIsAnAdImpression() throws Exception {
        // Ad revenue is logged as ad_impression. The first argument becomes ad_source, the second
        // becomes ad_platform, and the amount becomes value.
        Tracker.getInstance().trackAdRevenue("Mintegral", "ApplovinMax", "USD", 0.03, Collections.singletonMap("ad_type", "other"));

        Bundle params = event("ad_impression", "ad_source", "Mintegral");
        assertEquals("ApplovinMax", params.getString("ad_platform"));
        assertEquals(0.03, params.getDouble("value"), 1e-9);
    }
}
