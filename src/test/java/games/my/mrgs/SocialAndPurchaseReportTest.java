/*
 * Sends a social login and two kinds of purchase through the SDK to the server started by
 * SdkBackend, then checks the reports it received. Each test runs with the user id "buyer" set,
 * and the user is logged out before the server stops.
 */
package games.my.mrgs;

import static org.junit.Assert.assertEquals;

import games.my.mrgs.internal.SdkBackend;
import games.my.mrgs.stub.BackendServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SocialAndPurchaseReportTest {
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        backend = SdkBackend.start();
        MRGSUsers.getInstance().setUserId("buyer");
    }

    @After
    public void tearDown() {
        MRGSUsers.getInstance().logoutCurrentUser();
        backend.stop();
    }

    private JSONObject action(String name) throws Exception {
        // Waits until the actions' text contains the quoted name. Then returns the POST object of
        // the first action whose action field matches exactly, or throws AssertionError with the
        // name if none does.
        SdkBackend.await(() -> backend.actions().toString().contains("\"" + name + "\""), 10_000);
        for (JSONObject action : backend.actions()) {
            if (action.getString("action").equals(name)) {
                return action.getJSONObject("POST");
            }
        }
        throw new AssertionError(name);
    }

    @Test
    public void socialLoginArrivesWithItsNetwork() throws Exception {
        MRGSSocial.onLogin("fb");
        assertEquals("fb", action("socialLogin").getString("social"));
    }

    @Test
    public void googlePurchaseIsValidatedByTheBackEnd() throws Exception {
        String purchase = new JSONObject().put("orderId", "GPA.1").put("productId", "gems_100")
                .put("purchaseToken", "token-1").put("purchaseTime", 1500000000123L).toString();
        MRGService.getInstance().sendPurchaseEvent(MRGSPurchaseEvent.google(purchase, "sig"));

        // This report is read from backend.purchases(), while the Samsung purchase below arrives
        // as a BankCheckReceipt action.
        SdkBackend.await(() -> !backend.purchases().isEmpty(), 10_000);
        JSONObject report = backend.purchases().get(0);
        assertEquals(MRGSApplication.getInstance().getAppId(), report.getString("appId"));
        // The single productId becomes a one-element productIds array.
        assertEquals("[\"gems_100\"]", report.getJSONArray("productIds").toString());
        assertEquals("token-1", report.getString("purchaseToken"));
        assertEquals("sig", report.getString("purchaseSignature"));
        // createTime is in seconds: 1500000000123 ms divided by 1000, with the 123 ms dropped,
        // gives 1500000000.
        assertEquals(1500000000L, report.getLong("createTime"));
        assertEquals("buyer", report.getJSONObject("user").getString("userId"));
        assertEquals("Android", report.getJSONObject("device").getString("platform"));
    }

    @Test
    public void otherStoresPurchaseGoesAsBankCheckReceipt() throws Exception {
        MRGService.getInstance().sendPurchaseEvent(MRGSPurchaseEvent.samsung(
                new JSONObject().put("mItemId", "gems_5").put("mType", "item").put("mItemPrice", 0.99).put("mCurrencyCode", "USD").toString(),
                new JSONObject().put("mPaymentId", "pay-7").put("mPurchaseId", "receipt-7").toString()));

        JSONObject report = action("BankCheckReceipt");
        assertEquals("samsung", report.getString("billing"));
        // transactionId comes from the mPaymentId in the second JSON, not from mPurchaseId.
        assertEquals("pay-7", report.getString("transactionId"));
    }
}
