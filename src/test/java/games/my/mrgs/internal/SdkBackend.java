package games.my.mrgs.internal;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import org.json.JSONObject;

import games.my.mrgs.MRGService;
import games.my.mrgs.internal.api.ApiUtils;
import games.my.mrgs.stub.BackendServer;

import java.io.IOException;
import java.util.function.BooleanSupplier;

/**
 * Test support: a back-end stand-in on a free loopback port that all SDK traffic goes to, and the
 * SDK started as the app starts it.
 */
public final class SdkBackend {
    private SdkBackend() {
    }

    public static BackendServer start() throws IOException {
        BackendServer backend = BackendServer.start(0);
        System.setProperty("mrgs.backend_url", backend.url());
        ApiUtils.setBackendUrl(backend.url());
        // as the app starts it, from its settings file (the SDK starts once per test JVM, whichever test is first)
        MRGService.service(RuntimeEnvironment.getApplication(), "mrgs_settings.json");
        return backend;
    }

    public static void await(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    /** Waits for the condition, running the main looper's due tasks (where the SDK posts its answers) meanwhile. */
    public static void awaitIdling(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        await(() -> {
            ShadowLooper.idleMainLooper();
            return condition.getAsBoolean();
        }, timeoutMs);
    }

    /** From now on, the back end answers each receipt check (BankCheckReceipt) paid and validated for the first time. */
    public static void answerReceiptChecksPaid(BackendServer backend) {
        backend.addArea(new BackendServer.Area() {
            @Override
            public JSONObject answer(String action, JSONObject post) throws org.json.JSONException {
                return action.equals("BankCheckReceipt") ? new JSONObject().put("status", 0).put("isFirstClientValidation", true) : null;
            }
        });
    }
}
