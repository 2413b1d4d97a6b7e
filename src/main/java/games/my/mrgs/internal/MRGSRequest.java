/*
 * Builds the request maps that MRGSTransferManager queues: the constructor stores the action,
 * setters fill the three sections, and build() joins them under fixed keys. BankCheckReceipt
 * describes one store purchase. Several of its setters write the same value into more than one
 * section, or into the nested product entry as well as POST, so each section is complete when read
 * on its own.
 */
package games.my.mrgs.internal;

import games.my.mrgs.MRGSMap;

/**
 * Builds a request map for MRGSTransferManager: GET (with the action), POST (the payload) and
 * SENDING_PARAMS (kept on the device and handed back to the delegates with the answer).
 */
public class MRGSRequest {
    /**
     * The three sections that build() puts in every map it returns; subclasses fill them only
     * through their setters.
     */
    protected final MRGSMap get = new MRGSMap();
    protected final MRGSMap post = new MRGSMap();
    protected final MRGSMap sendingParams = new MRGSMap();

    protected MRGSRequest(String action) {
        // The action is the only GET entry set here; MRGSTransferManager reads it to find the
        // delegates that receive the answer.
        get.put("action", action);
    }

    /**
     * Each call returns a new outer map, with the sections under GET, POST and SENDING_PARAMS; the
     * transfer manager hands this whole map back to the delegates.
     */
    public MRGSMap build() {
        MRGSMap request = new MRGSMap();
        request.put("GET", get);
        request.put("POST", post);
        request.put("SENDING_PARAMS", sendingParams);
        return request;
    }

    /**
     * A store purchase for the back end's receipt check.
     */
    public static class BankCheckReceipt extends MRGSRequest {
        /**
         * Placed in POST under "product" by the constructor, before any product setter has filled
         * it.
         */
        private final MRGSMap product = new MRGSMap();

        public BankCheckReceipt(boolean statOnly, boolean second) {
            super("BankCheckReceipt");
            post.put("statOnly", statOnly);
            post.put("second", second);
            post.put("product", product);
        }

        /** A store's own purchase, checked once (not a second report). */
        public BankCheckReceipt(boolean statOnly) {
            this(statOnly, false);
        }

        public BankCheckReceipt setBilling(String billing) {
            post.put("billing", billing);
            return this;
        }

        /**
         * The SKU fills two fields: productIdentifier in the product entry and
         * transactionIdentifier in POST.
         */
        public BankCheckReceipt setProductSku(String sku) {
            product.put("productIdentifier", sku);
            post.put("transactionIdentifier", sku);
            return this;
        }

        public BankCheckReceipt setProductType(String type) {
            post.put("productType", type);
            product.put("type", type);
            return this;
        }

        public BankCheckReceipt setProductTitle(String title) {
            product.put("title", title);
            return this;
        }

        public BankCheckReceipt setProductDescription(String description) {
            product.put("description", description);
            return this;
        }

        public BankCheckReceipt setPrice(String price) {
            product.put("price", price);
            return this;
        }

        /**
         * With a numeric price the currency goes under two product keys, localeIdentifier and
         * price_currency_code; the string overload sets only the price.
         */
        public BankCheckReceipt setPrice(double price, String currency) {
            product.put("price", price);
            product.put("localeIdentifier", currency);
            product.put("price_currency_code", currency);
            return this;
        }

        public BankCheckReceipt setTransactionId(String transactionId) {
            post.put("transactionId", transactionId);
            return this;
        }

        public BankCheckReceipt setTransactionUser(String user) {
            post.put("transactionUser", user);
            return this;
        }

        public BankCheckReceipt setTransactionReceipt(String receipt) {
            post.put("transactionReceipt", receipt);
            return this;
        }

        public BankCheckReceipt setDeveloperPayload(String developerPayload) {
            post.put("developerPayload", developerPayload);
            return this;
        }

        /** The price for the analytics forwarders (kept on the device, as the stores' items keep it). */
        public BankCheckReceipt setAnalyticsPriceMicros(String priceMicros) {
            sendingParams.put("price_micros", priceMicros);
            return this;
        }

        public BankCheckReceipt setAnalyticsPriceCurrency(String currency) {
            sendingParams.put("currency", currency);
            return this;
        }

        public BankCheckReceipt setUserId(String userId) {
            post.put("userId", userId);
            return this;
        }

        /**
         * Written to POST, to the product entry and to SENDING_PARAMS. Call this before
         * setHuaweiPurchaseInfo or setSamsungPurchaseInfo, because their item copies the product's
         * quantity at the moment it is built.
         */
        public BankCheckReceipt setQuantity(Integer quantity) {
            post.put("quantity", quantity);
            product.put("quantity", quantity);
            sendingParams.put("quantity", quantity);
            return this;
        }

        public BankCheckReceipt setCarrierId(String carrierId) {
            post.put("carrierId", carrierId);
            return this;
        }

        public BankCheckReceipt setVerifyUrl(String verifyUrl) {
            post.put("verifyUrl", verifyUrl);
            return this;
        }

        /**
         * The three Google strings are kept unchanged; unlike the Huawei and Samsung setters, this
         * one writes no price_micros or currency.
         */
        public BankCheckReceipt setGooglePurchaseInfo(String skuDetails, String purchaseData, String signature) {
            sendingParams.put("GOOGLE_ITEM", skuDetails);
            sendingParams.put("GOOGLE_DATA", purchaseData);
            sendingParams.put("GOOGLE_SIGNATURE", signature);
            return this;
        }

        public BankCheckReceipt setHuaweiPurchaseInfo(String productId, String orderId, String type, long priceMicros, String currency) {
            // The long price becomes a string, so 990000 becomes "990000"; the order id is then
            // added to the item.
            sendingParams.put("HUAWEI_ITEM", storeItem(productId, type, String.valueOf(priceMicros), currency).addObject("orderId", orderId));
            return this;
        }

        public BankCheckReceipt setSamsungPurchaseInfo(String productId, String transactionId, String type, String priceMicros, String currency) {
            sendingParams.put("SAMSUNG_ITEM", storeItem(productId, type, priceMicros, currency).addObject("transactionId", transactionId));
            return this;
        }

        /**
         * Builds the item shared by the Huawei and Samsung setters. As a side effect it overwrites
         * price_micros and currency in SENDING_PARAMS, replacing values set earlier through
         * setAnalyticsPriceMicros or setAnalyticsPriceCurrency.
         */
        private MRGSMap storeItem(String productId, String type, String priceMicros, String currency) {
            sendingParams.put("price_micros", priceMicros);
            sendingParams.put("currency", currency);
            MRGSMap item = new MRGSMap();
            item.put("productId", productId);
            item.put("price_amount_micros", priceMicros);
            item.put("price_currency_code", currency);
            item.put("type", type);
            // Falls back to 1 when no quantity is set yet. setQuantity(3) called first gives 3
            // here; setQuantity(3) called afterwards leaves the item at 1.
            item.put("quantity", MapUtils.get(product, "quantity", 1));
            return item;
        }
    }
}
