package games.my.mrgs.billing;

import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankProductsResponse;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankPurchaseResult;

/** The game's listener of a billing: each call comes on the main thread. */
public interface MRGSBillingDelegate {
    void onReceiveProductsResponse(MRGSBankProductsResponse response);

    void onReceiveProductsError(MRGSBankProductsResponse response);

    void onReceiveSuccessfulPurchase(MRGSBankPurchaseResult result);

    void onReceiveFailedPurchase(MRGSBankPurchaseResult result);

    void onReceiveCancelledPurchase(MRGSBankPurchaseResult result);

    void onTransactionsRestoreCompleted();
}
