package games.my.mrgs.billing;

import games.my.mrgs.MRGSError;

/**
 * Billing errors. The SDK's own codes (domain games.my.mrgs.billing): 0 cancelled by the user, 1 a
 * failed purchase, 2 no SDK user, 3 an invalid request (no or unknown sku). A store's own response
 * codes keep their store's domain.
 */
public final class MRGSBillingError {
    public static final String DOMAIN = "games.my.mrgs.billing";
    public static final String ONESTORE_DOMAIN = "games.my.mrgs.billing.onestore";

    private MRGSBillingError() {
    }

    public static MRGSError MRGSBillingError(int code, String text) {
        return new MRGSError(DOMAIN, code, text);
    }

    public static MRGSError OneStoreError(int code, String text) {
        return new MRGSError(ONESTORE_DOMAIN, code, text);
    }

    public static MRGSError unknownUser() {
        return MRGSBillingError(2, "No SDK user: set the user before a purchase");
    }
}
