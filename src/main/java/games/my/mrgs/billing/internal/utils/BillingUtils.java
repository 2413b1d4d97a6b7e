package games.my.mrgs.billing.internal.utils;

import games.my.mrgs.billing.BankTransaction;
import games.my.mrgs.billing.internal.ValidationResultV2;

public final class BillingUtils {
    private BillingUtils() {
    }

    /** The transaction gets the back end's answer to its check. */
    public static void mergeTransactionData(BankTransaction transaction, ValidationResultV2 validationResult) {
        transaction.setValidationResult(validationResult.getOriginalJson());
    }
}
