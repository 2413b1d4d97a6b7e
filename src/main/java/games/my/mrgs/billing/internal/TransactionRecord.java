package games.my.mrgs.billing.internal;

/** A validated purchase of a user: the store's order id and the back end's answer to its check. */
public final class TransactionRecord {
    private final String orderId;
    private final String customerId;
    private final String originalJson;

    public TransactionRecord(String orderId, String customerId, String originalJson) {
        this.orderId = orderId;
        this.customerId = customerId;
        this.originalJson = originalJson;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getCustomerId() {
        return customerId;
    }

    public String getOriginalJson() {
        return originalJson;
    }
}
