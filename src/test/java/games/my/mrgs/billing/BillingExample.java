package games.my.mrgs.billing;

import com.gaa.sdk.iap.PaidPurchases;

import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankPurchaseResult;
import games.my.mrgs.internal.SdkBackend;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * README example: the game buys a product from the stand-in ONEstore through the SDK's billing.
 * Run it with: mvn -B -q test -Dtest=BillingExample
 */
@RunWith(RobolectricTestRunner.class)
public class BillingExample {
    @Test
    public void run() throws Exception {
        // the app started, products loaded (gems_100, vip_month), a player signed in to the SDK
        BillingRecorder app = BillingRecorder.startApp();
        System.out.println("== billing: " + app.billing.getBillingName() + ", available: " + app.billing.isBillingAvailable(app.activity));
        System.out.println("== products: " + app.products.get(0).getProducts());

        // The stand-in store has no payment: the player leaves the purchase unpaid.
        app.billing.buyItem("gems_100", "chest-3");
        BillingRecorder.await(() -> app.cancelled.size() == 1);
        print("cancelled", app.cancelled.get(0));

        // A payload over 200 bytes is refused before the store is asked.
        app.billing.buyItem("gems_100", new String(new char[201]).replace('\0', 'x'));
        BillingRecorder.await(() -> app.failed.size() == 1);
        print("failed", app.failed.get(0));

        // Test code pays for the next purchase: its receipt goes to the back end's check, whose
        // answer (unpaid, unverified) comes back through the billing module as a failed purchase.
        PaidPurchases.on();
        app.billing.buyItem("gems_100", "chest-4");
        BillingRecorder.await(() -> app.failed.size() == 2);
        PaidPurchases.off();
        for (JSONObject action : app.backend.actions()) {
            if (action.getString("action").equals("BankCheckReceipt")) {
                System.out.println("== the receipt check that reached the back end: " + action.getJSONObject("POST"));
            }
        }
        print("failed", app.failed.get(1));
        app.backend.stop();
    }

    private static void print(String outcome, MRGSBankPurchaseResult result) {
        System.out.println("== " + outcome + ": " + result.getProductIdentifier() + ", payload " + result.getDeveloperPayload()
                + ", " + result.getError());
    }
}
