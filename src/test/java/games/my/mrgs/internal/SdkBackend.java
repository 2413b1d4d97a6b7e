package games.my.mrgs.internal;

import org.robolectric.RuntimeEnvironment;

import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.api.ApiUtils;
import games.my.mrgs.stub.BackendServer;

import java.io.IOException;
import java.util.HashMap;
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
        MRGService.service(RuntimeEnvironment.getApplication(),
                MRGServiceParams.init("test-app", "test-secret", MRGSPlatform.ANDROID), new HashMap<>());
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
}
