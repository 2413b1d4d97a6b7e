/*
 * Purchase outcome with two convenience constructors. A success takes its product id from the
 * product's sku and has no error. A failure takes the id explicitly and has no transaction. Both
 * delegate to the full constructor, which sets the inherited fields, and setters let the id,
 * product and payload change afterwards.
 */
package games.my.mrgs.billing;

import androidx.annotation.Nullable;

import games.my.mrgs.MRGSError;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankPurchaseResult;

/** A purchase's outcome as a billing builds it. */
public class BankPurchaseResult extends MRGSBankPurchaseResult {

    /** A successful purchase. */
    public BankPurchaseResult(MRGSBillingProduct product, BankTransaction transaction, @Nullable String developerPayload) {
        // product must be non-null here, since its sku is read before delegating.
        this(product.getSku(), product, transaction, null, developerPayload);
    }

    /** A failed or cancelled purchase. */
    public BankPurchaseResult(String productId, @Nullable MRGSBillingProduct product, MRGSError error, @Nullable String developerPayload) {
        this(productId, product, null, error, developerPayload);
    }

    public BankPurchaseResult(String productId, @Nullable MRGSBillingProduct product, @Nullable BankTransaction transaction,
                              @Nullable MRGSError error, @Nullable String developerPayload) {
        // The fields are assigned as given, with no checks, so the full constructor can produce a
        // result that holds both a transaction and an error.
        this.productIdentifier = productId;
        this.purchaseItem = product;
        this.transaction = transaction;
        this.error = error;
        this.developerPayload = developerPayload;
    }

    public void setProductIdentifier(String productIdentifier) {
        this.productIdentifier = productIdentifier;
    }

    public void setPurchaseItem(@Nullable MRGSBillingProduct purchaseItem) {
        this.purchaseItem = purchaseItem;
    }

    public void setDeveloperPayload(@Nullable String developerPayload) {
        this.developerPayload = developerPayload;
    }
}
