package games.my.mrgs.billing.internal;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

/** The back end's answer to a receipt check: the checked product and the answer as it came (JSON). */
public final class ValidationResultV2 {
    private final String originalJson;
    private final String productId;
    private final String message;

    public ValidationResultV2(String originalJson) throws JSONException {
        JSONObject answer = new JSONObject(originalJson);
        this.originalJson = originalJson;
        this.productId = answer.optString("productId");
        this.message = answer.optString("message");
    }

    /** The answer kept for a purchase that was validated before. */
    public ValidationResultV2(TransactionRecord record) throws JSONException {
        this(record.getOriginalJson());
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getProductId() {
        return productId;
    }

    public String getMessage() {
        return message;
    }

    @NonNull
    @Override
    public String toString() {
        return originalJson;
    }
}
