package games.my.mrgs;

import com.my.ifly.AppStart;
import com.my.ifly.StartActivity;
import com.sun.net.httpserver.HttpExchange;

import games.my.mrgs.internal.SdkBackend;
import games.my.mrgs.stub.BackendServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

/**
 * Test support: the app started as a launcher starts it (the process, StartActivity and with it
 * the SDK from its settings file), its traffic going to a back-end stand-in of the test's own.
 */
public final class StartedApp {
    public final BackendServer backend;
    public final ActivityController<StartActivity> activity;

    private StartedApp() throws Exception {
        AppStart.startProcess();
        backend = SdkBackend.start();
        activity = Robolectric.buildActivity(StartActivity.class).setup();
    }

    public static StartedApp start() throws Exception {
        return new StartedApp();
    }

    public void stop() {
        activity.pause().stop().destroy();
        backend.stop();
    }

    /** Waits for the condition, running the main thread's tasks meanwhile. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        SdkBackend.awaitIdling(condition, 30_000);
    }

    /**
     * The test's own answer to Google purchase validations: each product paid (price, currency) and
     * validated for the first time. The stand-in itself answers every purchase unpaid.
     */
    public void answerGooglePurchasesPaid(double price, String currency) {
        backend.addArea(new BackendServer.Area() {
            @Override
            public boolean handle(HttpExchange exchange, BackendServer.Received request) throws IOException, JSONException {
                if (!request.path.startsWith("/purchase/google/")) {
                    return false;
                }
                JSONArray products = new JSONArray();
                JSONArray ids = new JSONObject(request.body).getJSONArray("productIds");
                for (int i = 0; i < ids.length(); i++) {
                    products.put(new JSONObject().put("productId", ids.getString(i)).put("price", price)
                            .put("currency", currency).put("paymentAmount", price).put("status", 0)
                            .put("isFirstClientValidation", true));
                }
                byte[] body = new JSONObject().put("response", new JSONObject().put("status", 0).put("products", products))
                        .toString().getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                return true;
            }
        });
    }
}
