package games.my.mrgs.billing;

/** A product known only by its sku (one the store did not describe). */
public class BillingProduct extends MRGSBillingProduct {
    public BillingProduct(String sku) {
        super(sku, "", "", "", "0", "");
    }
}
