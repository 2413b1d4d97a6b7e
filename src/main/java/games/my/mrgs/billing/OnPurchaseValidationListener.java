package games.my.mrgs.billing;

/** A billing whose purchases the back end validates: the billing module hands it the answers. */
public interface OnPurchaseValidationListener extends BillingRequestCallback {
}
