package games.my.mrgs.billing;

/** A store's billing as the billing module drives it: connected at the app's start. */
public interface BillingProvider {
    /** The app started: connect to the store. */
    void onStart();

    void startConnection();
}
