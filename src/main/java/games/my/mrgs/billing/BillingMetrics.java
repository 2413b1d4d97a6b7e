/*
 * Sends one named stat through the Tracker singleton for each way a purchase flow ends (purchased,
 * canceled or failed), each with no extra parameters.
 */
package games.my.mrgs.billing;

import games.my.mrgs.tracker.Tracker;

/** How purchase flows end, counted through the SDK's tracker. */
public final class BillingMetrics {
    private BillingMetrics() {
    }

    public static void logPurchasedEvent() {
        Tracker.getInstance().trackStat("mrgs_billing_purchased", null);
    }

    public static void logCanceledEvent() {
        Tracker.getInstance().trackStat("mrgs_billing_canceled", null);
    }

    public static void logFailedEvent() {
        Tracker.getInstance().trackStat("mrgs_billing_failed", null);
    }
}
