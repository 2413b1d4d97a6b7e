/*
 * Tests the region availability check and the purchase check of MyGamesBillingKt against a
 * BackendServer that is started fresh for each test. Each callback stores its two arguments in the
 * shared answer reference. await polls BillingRecorder until that reference is set, then clears
 * it, so every answer is taken once. regionChecks reads back every body the server received on
 * /billing/region, in order, so tests can both count the requests and see what was sent.
 */
package games.my.mrgs.billing.internal.mygames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.my.ifly.AppStart;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSError;
import games.my.mrgs.billing.BillingRecorder;
import games.my.mrgs.billing.MRGSMyGamesBillingRequestRegionParams;
import games.my.mrgs.billing.MRGSMyGamesBillingRequestRegionResult;
import games.my.mrgs.internal.SdkBackend;
import games.my.mrgs.stub.BackendServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class MyGamesBillingTest {
    private BackendServer backend;
    /**
     * Holds the latest callback's arguments as {result, error}. It is null between answers,
     * because await swaps it back to null after reading.
     */
    private final AtomicReference<Object[]> answer = new AtomicReference<>();

    @Before
    public void setUp() throws Exception {
        backend = SdkBackend.start();
        AppStart.startProcess();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * Blocks through BillingRecorder.await until a callback has stored an answer. It then takes
     * the answer and clears the reference in one atomic step.
     */
    private Object[] await() throws InterruptedException {
        BillingRecorder.await(() -> answer.get() != null);
        return answer.getAndSet(null);
    }

    /**
     * Parses the body of each /billing/region request in the order the server received them and
     * skips other paths. Parsing throws if a body isn't JSON.
     */
    private List<JSONObject> regionChecks() throws Exception {
        List<JSONObject> bodies = new ArrayList<>();
        for (BackendServer.Received request : backend.requests()) {
            if (request.path.equals("/billing/region")) {
                bodies.add(new JSONObject(request.body));
            }
        }
        return bodies;
    }

    @Test
    public void availabilityInTheStoreCountryComesFromTheBackEndOnce() throws Exception {
        MRGS.setUserDefaults("billing.google.country_code", "DE"); // as the store country saves it
        MyGamesBillingKt billing = new MyGamesBillingKt();
        billing.isAvailableInCurrentRegion((available, error) -> answer.set(new Object[]{available, error}));
        Object[] result = await();
        assertEquals(true, result[0]);
        assertNull(result[1]);
        // The first check sends the saved store country as storeCountryCode.
        assertEquals("DE", regionChecks().get(0).getString("storeCountryCode"));

        // A second call on the same instance is again answered as available, yet the server still
        // counts one request, so the earlier success is reused.
        billing.isAvailableInCurrentRegion((available, error) -> answer.set(new Object[]{available, error}));
        assertEquals(true, await()[0]);
        assertEquals(1, regionChecks().size());
    }

    @Test
    public void aFailedCheckAnswersTheStoredAvailabilityElseFalseWithTheHttpCode() throws Exception {
        MRGS.setUserDefaults("billing.google.country_code", "K1"); // the back end refuses it: 400
        new MyGamesBillingKt().isAvailableInCurrentRegion((available, error) -> answer.set(new Object[]{available, error}));
        // With nothing stored yet, the refused check answers false, and the error carries the HTTP
        // status 400 as its code.
        Object[] result = await();
        assertEquals(false, result[0]);
        assertEquals(400, ((MRGSError) result[1]).getErrorCode());

        // KR succeeds on a new instance, so the availability stored here outlives any single
        // MyGamesBillingKt object.
        MRGS.setUserDefaults("billing.google.country_code", "KR");
        new MyGamesBillingKt().isAvailableInCurrentRegion((available, error) -> answer.set(new Object[]{available, error}));
        assertTrue((Boolean) await()[0]);

        // The refused code again, but now the stored true is answered with no error. The request
        // is still made, which gives three region requests in all.
        MRGS.setUserDefaults("billing.google.country_code", "K1");
        new MyGamesBillingKt().isAvailableInCurrentRegion((available, error) -> answer.set(new Object[]{available, error}));
        result = await();
        assertEquals(true, result[0]);
        assertNull(result[1]);
        assertEquals(3, regionChecks().size());
    }

    @Test
    public void regionOfAGivenCountryWithoutTheStoreCountry() throws Exception {
        MyGamesBillingKt billing = new MyGamesBillingKt();
        // The params carry a lowercase code, and the answer's country code comes back uppercased,
        // FR here.
        billing.requestRegionAvailability(new MRGSMyGamesBillingRequestRegionParams("fr"), (region, error) -> answer.set(new Object[]{region, error}));
        MRGSMyGamesBillingRequestRegionResult region = (MRGSMyGamesBillingRequestRegionResult) await()[0];
        assertTrue(region.isAvailable());
        assertEquals("FR", region.getCountryCode());
        // Google Play's store country is not to be had here: only the given code is sent
        assertEquals("{\"customCountryCode\":\"fr\"}", regionChecks().get(0).toString());

        // An unknown code gets a null region and an error with code 0, not an HTTP status as in
        // the store-country check.
        billing.requestRegionAvailability(new MRGSMyGamesBillingRequestRegionParams("i7"), (region2, error) -> answer.set(new Object[]{region2, error}));
        Object[] failed = await();
        assertNull(failed[0]);
        assertEquals(0, ((MRGSError) failed[1]).getErrorCode());
    }

    @Test
    public void thePurchaseCheckAnswersTheTokenUnpaid() throws Exception {
        // The callback receives the raw response body as a string. Its response object echoes the
        // token and app id and reports paid as false.
        new MyGamesBillingKt().checkPlutusPurchase("1120", "token-9", (body, error) -> answer.set(new Object[]{body, error}));
        Object[] result = await();
        assertNull(result[1]);
        JSONObject response = new JSONObject((String) result[0]).getJSONObject("response");
        assertEquals("token-9", response.getString("marketPurchaseToken"));
        assertEquals("1120", response.getString("appId"));
        assertFalse(response.getBoolean("paid"));
    }
}
