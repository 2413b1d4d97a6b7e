/*
 * Starts the app for billing tests and records every billing delegate callback into lists that
 * tests wait on. `startApp` starts the back end, starts the app process and an activity, signs in
 * "player-1", resets the store to unpaid with exactly two products, makes this recorder the
 * delegate of `MRGSBilling`, and returns only after the first product response has arrived.
 * Callbacks append to copy-on-write lists, and `restoresCompleted` is volatile, so that the test
 * thread can read them while callbacks append.
 */
package games.my.mrgs.billing;

import android.app.Activity;

import com.gaa.sdk.iap.PaidPurchases;
import com.gaa.sdk.iap.ProductDetail;
import com.gaa.sdk.iap.PurchaseClient;
import com.my.ifly.AppStart;

import games.my.mrgs.MRGSUsers;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankProductsRequest;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankProductsResponse;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankPurchaseResult;
import games.my.mrgs.internal.SdkBackend;
import games.my.mrgs.stub.BackendServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Test support: the app started as a player has it (the SDK with a back-end stand-in, an activity,
 * a signed-in SDK user, two products in the stand-in store), and a billing delegate that keeps
 * what the billing reports.
 */
public final class BillingRecorder implements MRGSBillingDelegate {
    /**
     * Product responses in arrival order; index 0 is always the response to the request made in
     * `startApp`.
     */
    public final List<MRGSBankProductsResponse> products = new CopyOnWriteArrayList<>();
    public final List<MRGSBankProductsResponse> productErrors = new CopyOnWriteArrayList<>();
    public final List<MRGSBankPurchaseResult> succeeded = new CopyOnWriteArrayList<>();
    public final List<MRGSBankPurchaseResult> failed = new CopyOnWriteArrayList<>();
    public final List<MRGSBankPurchaseResult> cancelled = new CopyOnWriteArrayList<>();
    /**
     * Counts `onTransactionsRestoreCompleted` calls; tests wait for it to reach an exact value.
     */
    public volatile int restoresCompleted;

    public BackendServer backend;
    public ActivityController<Activity> controller;
    public Activity activity;
    public MRGSBilling billing;

    /** Starts the app, sets this recorder as the billing's delegate and loads the store's products. */
    public static BillingRecorder startApp() throws Exception {
        BillingRecorder recorder = new BillingRecorder();
        // The back end is started before the app process starts.
        recorder.backend = SdkBackend.start();
        AppStart.startProcess();
        recorder.controller = Robolectric.buildActivity(Activity.class).setup();
        recorder.activity = recorder.controller.get();
        MRGSUsers.getInstance().setUserId("player-1");
        // Store state is static, so every start resets it: purchases stay unpaid until a test
        // turns payment on, and products left by an earlier test are cleared.
        PaidPurchases.off();
        PurchaseClient.clearStore();
        // The fifth argument is the price in millionths: 1_200_000_000 / 1_000_000 = 1200, the
        // price that later appears in receipt checks.
        PurchaseClient.addProduct(new ProductDetail("gems_100", "inapp", "100 gems", "1,200 KRW", 1_200_000_000L, "KRW"));
        PurchaseClient.addProduct(new ProductDetail("vip_month", "subscription", "VIP month", "9,900 KRW", 9_900_000_000L, "KRW"));
        recorder.billing = MRGSBilling.getInstance();
        // The delegate is set before products are requested, so the first product response is
        // recorded.
        recorder.billing.setDelegate(recorder);
        recorder.billing.requestProductsInfo(new MRGSBankProductsRequest().add("gems_100", "shop").add("vip_month"));
        // Blocks until the product response has arrived, so callers can read `products.get(0)`
        // straight away.
        await(() -> !recorder.products.isEmpty());
        return recorder;
    }

    /** Waits (up to 10 s), running the main thread's tasks, until the condition holds. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 10_000 ms.
        SdkBackend.awaitIdling(condition, 10_000);
    }

    @Override
    public void onReceiveProductsResponse(MRGSBankProductsResponse response) {
        products.add(response);
    }

    @Override
    public void onReceiveProductsError(MRGSBankProductsResponse response) {
        productErrors.add(response);
    }

    @Override
    public void onReceiveSuccessfulPurchase(MRGSBankPurchaseResult result) {
        succeeded.add(result);
    }

    @Override
    public void onReceiveFailedPurchase(MRGSBankPurchaseResult result) {
        failed.add(result);
    }

    @Override
    public void onReceiveCancelledPurchase(MRGSBankPurchaseResult result) {
        cancelled.add(result);
    }

    @Override
    public void onTransactionsRestoreCompleted() {
        restoresCompleted++;
    }
}
