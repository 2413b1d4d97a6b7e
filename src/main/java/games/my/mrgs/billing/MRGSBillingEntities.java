/*
 * Holds the value types passed between the game and a billing: a product request built up by
 * chained add calls, a response listing loaded products, unknown skus or an error, a single-item
 * purchase request, and an abstract purchase result whose fields subclasses fill in. The game
 * builds the requests, while the response constructor is package-private, so only code in this
 * package creates responses. Every list handed out is a read-only view.
 */
package games.my.mrgs.billing;

import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSError;
import games.my.mrgs.utils.optional.Optional;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The requests the game makes of a billing and the results it gets back. */
public final class MRGSBillingEntities {
    /**
     * The private constructor keeps this holder of nested types from being instantiated.
     */
    private MRGSBillingEntities() {
    }

    /** The products to load: (sku, payload) pairs; a product keeps its payload. */
    public static final class MRGSBankProductsRequest {
        private final List<Pair<String, String>> items = new ArrayList<>();

        /**
         * A null payload is stored as an empty string, so every pair's second value is non-null;
         * the same sku added twice yields two pairs, in call order.
         */
        public MRGSBankProductsRequest add(@NonNull String sku, @Nullable String payload) {
            items.add(new Pair<>(sku, payload != null ? payload : ""));
            return this;
        }

        public MRGSBankProductsRequest add(@NonNull String sku) {
            return add(sku, "");
        }

        /**
         * A read-only view over the live list, so items added after this call still show through
         * it.
         */
        public List<Pair<String, String>> getItems() {
            return Collections.unmodifiableList(items);
        }

        public boolean isEmpty() {
            return items.isEmpty();
        }
    }

    /** Loaded products, the requested skus the store does not know, or an error. */
    public static class MRGSBankProductsResponse {
        private final List<MRGSBillingProduct> products;
        private final List<String> invalidProductIds;
        @Nullable
        private final MRGSError error;

        /**
         * The wildcard accepts a list of any product subclass; products is copied before wrapping,
         * so later changes to the passed list do not reach the response.
         */
        MRGSBankProductsResponse(List<? extends MRGSBillingProduct> products, List<String> invalidProductIds, @Nullable MRGSError error) {
            this.products = Collections.unmodifiableList(new ArrayList<>(products));
            this.invalidProductIds = Collections.unmodifiableList(invalidProductIds);
            this.error = error;
        }

        public List<MRGSBillingProduct> getProducts() {
            return products;
        }

        public List<String> getInvalidProductIds() {
            return invalidProductIds;
        }

        @Nullable
        public MRGSError getError() {
            return error;
        }
    }

    /** One product to buy, with the game's payload (at most 200 bytes in UTF-8). */
    public static final class MRGSBankPurchaseRequest {
        private final String productId;
        @Nullable
        private final String developerPayload;

        public MRGSBankPurchaseRequest(@NonNull String productId, @Nullable String developerPayload) {
            this.productId = productId;
            this.developerPayload = developerPayload;
        }

        public String getProductId() {
            return productId;
        }

        /**
         * Empty when the request was built with a null payload.
         */
        public Optional<String> getDeveloperPayload() {
            return Optional.ofNullable(developerPayload);
        }

        /**
         * Always 1: a request buys exactly one unit.
         */
        public int getQuantity() {
            return 1;
        }
    }

    /** A purchase's outcome: its product, the store transaction when there is one, or an error. */
    public abstract static class MRGSBankPurchaseResult {
        /**
         * The fields are protected so concrete result classes set them; transaction and error are
         * each nullable, so a reader checks which one is present.
         */
        protected String productIdentifier;
        @Nullable
        protected MRGSBillingProduct purchaseItem;
        @Nullable
        protected BankTransaction transaction;
        @Nullable
        protected MRGSError error;
        @Nullable
        protected String developerPayload;

        public String getProductIdentifier() {
            return productIdentifier;
        }

        @Nullable
        public MRGSBillingProduct getPurchaseItem() {
            return purchaseItem;
        }

        @Nullable
        public BankTransaction getTransaction() {
            return transaction;
        }

        @Nullable
        public MRGSError getError() {
            return error;
        }

        @Nullable
        public String getDeveloperPayload() {
            return developerPayload;
        }

        @NonNull
        @Override
        public String toString() {
            return "MRGSBankPurchaseResult{product='" + productIdentifier + "', payload='" + developerPayload
                    + "', transaction=" + transaction + ", error=" + error + "}";
        }
    }
}
