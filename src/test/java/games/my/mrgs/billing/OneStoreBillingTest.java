/*
 * Tests the ONEstore billing against the store and back end prepared by `BillingRecorder`: product
 * loading, unpaid and paid purchases, the back end's receipt check and its answer, reporting to
 * AppsFlyer, consumption and restore, and the errors for refused requests. Each test starts from
 * `startApp`, then drives `MRGSBilling` and waits on the recorder's lists. `tearDown` turns
 * payment off, signs the user out and stops the back end, so no state leaks into the next test.
 */
package games.my.mrgs.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.appsflyer.AppsFlyerLib;
import com.gaa.sdk.iap.PaidPurchases;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankProductsRequest;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankProductsResponse;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankPurchaseRequest;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankPurchaseResult;
import games.my.mrgs.billing.internal.ValidationResultV2;
import games.my.mrgs.internal.SdkBackend;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class OneStoreBillingTest {
    private BillingRecorder app;

    @Before
    public void setUp() throws Exception {
        app = BillingRecorder.startApp();
    }

    @After
    public void tearDown() {
        PaidPurchases.off();
        MRGSUsers.getInstance().logoutCurrentUser();
        app.backend.stop();
    }

    /** The receipt checks that reached the back end, oldest first. */
    private List<JSONObject> receiptChecks() throws Exception {
        // Keeps only the `BankCheckReceipt` actions and returns the POST body of each.
        List<JSONObject> checks = new ArrayList<>();
        for (JSONObject action : app.backend.actions()) {
            if (action.getString("action").equals("BankCheckReceipt")) {
                checks.add(action.getJSONObject("POST"));
            }
        }
        return checks;
    }

    private static List<String> skus(List<MRGSBillingProduct> products) {
        List<String> skus = new ArrayList<>();
        for (MRGSBillingProduct product : products) {
            // Joins sku and type, for example "gems_100:cons", so that one list comparison checks
            // both.
            skus.add(product.getSku() + ":" + product.getType());
        }
        return skus;
    }

    @Test
    public void theSdkStartCreatesTheSettingsBillingAndConnectsIt() {
        assertTrue(app.billing instanceof OneStoreBilling);
        assertEquals("onestore", app.billing.getBillingName());
        assertTrue(app.billing.isBillingAvailable(app.activity));
        boolean[] available = new boolean[1];
        app.billing.isBillingAvailable(app.activity, value -> available[0] = value);
        assertTrue(available[0]);
    }

    @Test
    public void loadsTheStoreProductsAndNamesTheUnknownSkus() throws Exception {
        // Store types are renamed: "inapp" becomes "cons" and "subscription" becomes "subs".
        assertEquals(Arrays.asList("gems_100:cons", "vip_month:subs"), skus(app.products.get(0).getProducts()));
        assertEquals("1,200 KRW", app.billing.getProductInfo("gems_100").getPrice());

        app.billing.requestProductsInfo(new MRGSBankProductsRequest().add("vip_month").add("gold_pass"));
        BillingRecorder.await(() -> app.products.size() == 2);
        MRGSBankProductsResponse response = app.products.get(1);
        assertEquals(Arrays.asList("vip_month:subs"), skus(response.getProducts()));
        // A sku the store does not know is returned as an invalid id, not as a product.
        assertEquals(Arrays.asList("gold_pass"), response.getInvalidProductIds());
        // Loading vip_month a second time does not add it again, so the loaded products stay at 2.
        assertEquals(2, app.billing.getLoadedProducts().size());
    }

    @Test
    public void anUnpaidPurchaseIsReportedCancelled() throws Exception {
        app.billing.buyItem("gems_100", "order-7");
        BillingRecorder.await(() -> !app.cancelled.isEmpty());
        MRGSBankPurchaseResult result = app.cancelled.get(0);
        assertEquals("gems_100", result.getProductIdentifier());
        assertEquals("order-7", result.getDeveloperPayload());
        // A cancellation is reported with error code 0.
        assertEquals(0, result.getError().getErrorCode());
        // An unpaid purchase never reaches the back end's receipt check.
        assertTrue(receiptChecks().isEmpty());
    }

    /** The slip: a cancelled purchase without payload threw on the store's thread. */
    @Test
    public void aCancelledPurchaseWithoutPayloadIsReported() throws Exception {
        app.billing.buyItem(new MRGSBankPurchaseRequest("gems_100", null));
        BillingRecorder.await(() -> !app.cancelled.isEmpty());
        assertEquals("gems_100", app.cancelled.get(0).getProductIdentifier());
        assertNull(app.cancelled.get(0).getDeveloperPayload());
    }

    @Test
    public void aPaidPurchaseGoesToTheBackEndsReceiptCheckAndItsAnswerComesBack() throws Exception {
        PaidPurchases.on();
        app.billing.buyItem("gems_100", "order-7");
        BillingRecorder.await(() -> !app.failed.isEmpty());

        JSONObject check = receiptChecks().get(0);
        assertEquals("onestore", check.getString("billing"));
        assertEquals("gems_100", check.getJSONObject("product").getString("productIdentifier"));
        // The receipt check carries the price as a decimal, 1200.0, converted from the store's
        // 1_200_000_000 millionths.
        assertEquals(1200.0, check.getJSONObject("product").getDouble("price"), 1e-9);
        assertEquals("order-7", check.getString("developerPayload"));
        assertEquals("player-1", check.getString("userId"));
        // `transactionReceipt` is itself a JSON string, so it is parsed again to read
        // `marketCode`.
        assertEquals("MKT_STAND_IN", new JSONObject(check.getString("transactionReceipt")).getString("marketCode"));
        assertTrue(check.getString("transactionId").startsWith("ONESTORE-STANDIN."));
        // the back end's answer (unverified) came back through the billing module
        MRGSBankPurchaseResult result = app.failed.get(0);
        assertEquals("gems_100", result.getProductIdentifier());
        // An unverified answer from the back end is delivered as a failed purchase with this text.
        assertEquals("purchase not verified", result.getError().getErrorText());
        assertTrue(app.succeeded.isEmpty());
        // After the failure, the test still waits for a `payLog` action to reach the back end.
        BillingRecorder.await(() -> app.backend.actions().toString().contains("\"payLog\""));
    }

    @Test
    public void aPurchaseTheBackEndValidatesIsReportedToAppsFlyer() throws Exception {
        // Makes the back end answer receipt checks as paid, so the purchase validates.
        SdkBackend.answerReceiptChecksPaid(app.backend);
        PaidPurchases.on();
        app.billing.buyItem("gems_100");
        List<AppsFlyerLib.Event> events = AppsFlyerLib.getInstance().events;
        BillingRecorder.await(() -> events.toString().contains("af_purchase"));

        Map<String, Object> purchase = events.get(events.size() - 1).values;
        assertEquals("gems_100", purchase.get("af_content_id"));
        // The AppsFlyer order id is the `transactionId` that was sent in the receipt check.
        assertEquals(receiptChecks().get(0).getString("transactionId"), purchase.get("af_order_id"));
        assertEquals("KRW", purchase.get("af_currency"));
        assertEquals(1200.0, (Double) purchase.get("af_revenue"), 1e-9);
    }

    @Test
    public void validatedPurchasesAreConsumedOrAcknowledgedAndReportedSuccessful() throws Exception {
        PaidPurchases.on();
        app.billing.buyItem("gems_100");
        app.billing.buyItem("vip_month");
        BillingRecorder.await(() -> app.failed.size() == 2);
        OneStoreBilling billing = (OneStoreBilling) app.billing;

        // Calls `requestSuccess` directly with status 0 for each product, driving the success path
        // after both purchases have first failed on the unverified answer.
        billing.requestSuccess(new ValidationResultV2("{\"productId\":\"gems_100\",\"status\":0}"), new MRGSMap());
        billing.requestSuccess(new ValidationResultV2("{\"productId\":\"vip_month\",\"status\":0}"), new MRGSMap());
        BillingRecorder.await(() -> app.succeeded.size() == 2);
        assertTrue(app.succeeded.get(0).getTransaction().getValidationResult().contains("\"status\":0"));

        // the consumable is gone from the store; the subscription stays, and is known validated
        int checks = receiptChecks().size();
        // The consumed gems_100 is no longer held, so restore reports only vip_month as succeeded,
        // as the third success, and sends no new receipt check because it is already known
        // validated.
        app.billing.restoreTransaction();
        BillingRecorder.await(() -> app.restoresCompleted == 1);
        assertEquals(3, app.succeeded.size());
        assertEquals("vip_month", app.succeeded.get(2).getProductIdentifier());
        assertEquals(checks, receiptChecks().size());
    }

    @Test
    public void restoreChecksEachHeldPurchaseThenCompletes() throws Exception {
        PaidPurchases.on();
        app.billing.buyItem("vip_month");
        BillingRecorder.await(() -> app.failed.size() == 1);

        // vip_month was never validated, so restore checks it again: a second failure and a second
        // receipt check.
        app.billing.restoreTransaction();
        BillingRecorder.await(() -> app.restoresCompleted == 1);
        assertEquals(2, app.failed.size());
        assertEquals(2, receiptChecks().size());
        assertEquals("vip_month", receiptChecks().get(1).getJSONObject("product").getString("productIdentifier"));
    }

    @Test
    public void opensTheStoresSubscriptionManager() {
        app.billing.openSubscriptionManager(app.activity);
        // The subscription manager opens the store's subscriptions URI on the given activity.
        assertEquals("onestore-standin://subscriptions", shadowOf(app.activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void refusedRequestsGiveTheirErrors() throws Exception {
        // A request with no product ids fails with code 3.
        app.billing.requestProductsInfo(new MRGSBankProductsRequest());
        BillingRecorder.await(() -> !app.productErrors.isEmpty());
        assertEquals(3, app.productErrors.get(0).getError().getErrorCode());

        char[] payload = new char[201];
        Arrays.fill(payload, 'x');
        // Four refusals in order: an unknown sku, a payload over 200 characters, no signed-in
        // user, and no activity. The failed list is compared in exactly this order.
        app.billing.buyItem("gold_pass");
        app.billing.buyItem("gems_100", new String(payload));
        MRGSUsers.getInstance().logoutCurrentUser();
        app.billing.buyItem("gems_100");
        // The user is restored before the last purchase, so only the missing activity causes that
        // refusal.
        MRGSUsers.getInstance().setUserId("player-1");
        app.controller.pause().stop().destroy(); // no activity
        app.billing.buyItem("gems_100");
        BillingRecorder.await(() -> app.failed.size() == 4);

        List<String> errors = new ArrayList<>();
        for (MRGSBankPurchaseResult result : app.failed) {
            MRGSError error = result.getError();
            errors.add(result.getProductIdentifier() + " " + error.getDomain() + " " + error.getErrorCode());
        }
        assertEquals(Arrays.asList("gold_pass games.my.mrgs.billing 3", "gems_100 games.my.mrgs.billing 1",
                "gems_100 games.my.mrgs.billing 2", "gems_100 games.my.mrgs.billing.onestore 1"), errors);
        // No refusal is reported as a cancellation.
        assertTrue(app.cancelled.isEmpty());
    }
}
