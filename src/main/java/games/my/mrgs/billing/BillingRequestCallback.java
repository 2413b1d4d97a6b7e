package games.my.mrgs.billing;

import androidx.annotation.Nullable;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.billing.internal.ValidationResultV2;

/** The back end's answer to a receipt check (BankCheckReceipt), as the billing module hands it on. */
public interface BillingRequestCallback {
    void requestSuccess(ValidationResultV2 validationResult, MRGSMap originalParams);

    /**
     * @param fallbackProductId the sku of the checked receipt, when the request names one
     * @param params            the request that was checked
     */
    void requestFail(int errorCode, @Nullable String errorText, @Nullable String fallbackProductId, @Nullable MRGSMap params);
}
