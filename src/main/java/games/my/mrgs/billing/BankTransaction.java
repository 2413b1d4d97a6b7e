/*
 * Mutable holder for one store transaction's data, filled through setters and read through
 * getters. Nothing is validated when a value is set. validationResult is the only field marked
 * nullable.
 */
package games.my.mrgs.billing;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/** A store transaction: the store's order, its raw purchase and signature, and the back end's check of it. */
public class BankTransaction {
    private String transactionId;
    private String rawPurchaseResult;
    private String signature;
    /**
     * Quantity defaults to 1, so a transaction whose quantity is never set counts as one unit.
     */
    private int quantity = 1;
    /**
     * Stays 0 until setOriginalPurchaseTime is called.
     */
    private long originalPurchaseTime;
    @Nullable
    private String validationResult;

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public String getRawPurchaseResult() {
        return rawPurchaseResult;
    }

    public void setRawPurchaseResult(String rawPurchaseResult) {
        this.rawPurchaseResult = rawPurchaseResult;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public long getOriginalPurchaseTime() {
        return originalPurchaseTime;
    }

    public void setOriginalPurchaseTime(long originalPurchaseTime) {
        this.originalPurchaseTime = originalPurchaseTime;
    }

    /** The back end's answer to the receipt check (JSON), null before it. */
    @Nullable
    public String getValidationResult() {
        return validationResult;
    }

    public void setValidationResult(@Nullable String validationResult) {
        this.validationResult = validationResult;
    }

    @NonNull
    @Override
    public String toString() {
        // The raw purchase, the signature and the validation result are left out of the string;
        // only the id, quantity and time appear.
        return "BankTransaction{id='" + transactionId + "', quantity=" + quantity + ", time=" + originalPurchaseTime + "}";
    }
}
