/*
 * Factory for MRGSBankProductsResponse. One form carries only an error, with empty product and
 * invalid-id lists. The other keeps the loaded products and derives the invalid ids from the
 * request. The constructor is private, so the two newInstance methods are the only way to build
 * one.
 */
package games.my.mrgs.billing;

import android.util.Pair;

import games.my.mrgs.MRGSError;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankProductsRequest;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankProductsResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Builds the products response of a billing. */
public final class BankProductsResponse extends MRGSBankProductsResponse {
    private BankProductsResponse(List<? extends MRGSBillingProduct> products, List<String> invalidProductIds, MRGSError error) {
        super(products, invalidProductIds, error);
    }

    public static MRGSBankProductsResponse newInstance(MRGSError error) {
        return new BankProductsResponse(Collections.emptyList(), Collections.emptyList(), error);
    }

    /** The loaded products; the requested skus that are not among them are the invalid ids. */
    public static MRGSBankProductsResponse newInstance(MRGSBankProductsRequest request, List<? extends MRGSBillingProduct> products) {
        List<String> invalid = new ArrayList<>();
        for (Pair<String, String> item : request.getItems()) {
            boolean loaded = false;
            for (MRGSBillingProduct product : products) {
                // Every product is compared, even after a match; item.first is the requested sku.
                loaded |= product.getSku().equals(item.first);
            }
            // Each missing sku is reported once: a request for a, b, b with only a loaded gives
            // the invalid ids [b].
            if (!loaded && !invalid.contains(item.first)) {
                invalid.add(item.first);
            }
        }
        // The error is null in this form, even when some ids were invalid.
        return new BankProductsResponse(products, invalid, null);
    }
}
