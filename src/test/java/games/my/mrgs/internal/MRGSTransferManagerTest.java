package games.my.mrgs.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSMetrics;
import games.my.mrgs.MRGSSocial;
import games.my.mrgs.stub.BackendServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class MRGSTransferManagerTest {
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        backend = SdkBackend.start();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void eventAndMetricGoInOneBatchAndTheActionsDelegateGetsItsAnswer() throws Exception {
        CountDownLatch answered = new CountDownLatch(1);
        AtomicReference<String> answer = new AtomicReference<>();
        MRGServiceImpl.getInstance().registerTransferManagerDelegate("socialInvite", new MRGSTransferManager.MRGSTransferManagerDelegate() {
            @Override
            public void uploadFinished(String responseJson, MRGSMap requestParams) {
                answer.set(responseJson);
                answered.countDown();
            }

            @Override
            public void uploadFailed(MRGSMap response, String error, MRGSMap requestParams) {
            }
        });

        // five: the metrics center sends at five stored metrics, or 5 minutes after its last send, and
        // its check a minute after the SDK's start counts as one (a run may be older than that)
        for (int i = 0; i < 5; i++) {
            MRGSMetrics.addMetric(7, 1, 2, 3);
        }
        MRGSSocial.onInvite("fb", 4);

        assertTrue(answered.await(10, TimeUnit.SECONDS));
        JSONObject json = new JSONObject(answer.get());
        assertEquals("socialInvite", json.getString("action"));
        assertEquals(4, json.getJSONObject("response").getInt("invitedCount"));
        BackendServer.Received batch = null;
        for (BackendServer.Received request : backend.requests()) {
            if (request.path.equals("/batch") && request.body.contains("socialInvite")) {
                batch = request;
            }
        }
        assertNotNull(batch);
        assertTrue(batch.body.contains("\"action\":\"metrics\""));
        assertFalse(backend.metrics().isEmpty());
    }

    @Test
    public void serverErrorIsRetriedWithTheRetryHeaders() throws Exception {
        backend.failNext(1);
        MRGSSocial.onLogin("vk");

        SdkBackend.await(() -> backend.actions().toString().contains("socialLogin"), 15_000);
        BackendServer.Received failed = null;
        BackendServer.Received retried = null;
        for (BackendServer.Received request : backend.requests()) {
            if (request.body.contains("socialLogin")) {
                if (failed == null) {
                    failed = request;
                } else {
                    retried = request;
                }
            }
        }
        assertNotNull(retried);
        assertEquals("MRGSHTTPRequest", retried.header("User-Agent"));
        assertEquals(failed.header("mrgs-request-unique-id"), retried.header("mrgs-previous-request-identifier"));
        assertTrue(retried.header("mrgs-previous-request-fail-reason").startsWith("code: 503"));
    }
}
