/*
 * Turns a store purchase reported by the app into something the server side can record. Static
 * factories pick one nested subclass per billing source, and each subclass only stores the raw
 * strings it is given. Parsing and validation wait until package code calls toRequest, which
 * checks the required inputs, reads fields from the JSON and fills a BankCheckReceipt.
 * GooglePurchaseEventV3 rejects toRequest and instead builds a JSON HttpRequest through
 * toHttpRequest. CustomPurchaseEvent rejects toRequest and only exposes its revenue and platform
 * through getters. The current user id is read when an event is converted, not when it is built.
 */
package games.my.mrgs;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.internal.DeviceImpl;
import games.my.mrgs.internal.MRGSApplicationImpl;
import games.my.mrgs.internal.MRGSHost;
import games.my.mrgs.internal.MRGSRequest;
import games.my.mrgs.internal.MRGSRequest.BankCheckReceipt;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.api.HttpRequest;
import games.my.mrgs.internal.api.MediaType;
import games.my.mrgs.utils.optional.Optional;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static games.my.mrgs.MRGS.generateUniqueId;
import static games.my.mrgs.MRGS.md5;
import static games.my.mrgs.MRGS.timeUnix;
import static games.my.mrgs.internal.utils.DeviceUtils.getAdvertisingId;
import static games.my.mrgs.internal.utils.DeviceUtils.getAppsFlyerId;
import static games.my.mrgs.internal.utils.DeviceUtils.getVendorId;
import static games.my.mrgs.utils.MRGSJson.mapWithString;
import static games.my.mrgs.utils.MRGSJson.stringWithMap;
import static games.my.mrgs.utils.MRGSStringUtils.isEmpty;
import static games.my.mrgs.utils.MRGSStringUtils.isNotEmpty;

/**
 * Event that holds information about a purchase.
 */
public abstract class MRGSPurchaseEvent {

    /**
     * Fixed source tag chosen by each subclass constructor ("amazon", "google", "huawei",
     * "samsung", "custom"); the Amazon, Google, Huawei and Samsung converters pass it to
     * setBilling.
     */
    @NonNull protected final String billing;
    /**
     * Every subclass constructor passes true here, and the toRequest converters forward it as the
     * first BankCheckReceipt argument.
     */
    protected final boolean statOnly;

    /**
     * Private, so the nested classes in this file are the only subclasses and the static factories
     * are the only way to create events.
     */
    private MRGSPurchaseEvent(@NonNull String billing, boolean statOnly) {
        this.billing = billing;
        this.statOnly = statOnly;
    }

    /**
     * Falls back to an empty string when no user is current. Because it is read at conversion
     * time, an event created before a login carries whichever user is current when toRequest or
     * toHttpRequest runs.
     */
    protected final String getUserId() {
        return MRGSUsers.getInstance().getCurrentUserIdOptional().orElse("");
    }

    /**
     * The three JSON strings are stored as given; their emptiness is checked only when toRequest
     * runs.
     */
    @NonNull
    public static MRGSPurchaseEvent amazon(@NonNull String skuDetailsJson, @NonNull String receiptJson, @NonNull String userJson) {
        return new AmazonPurchaseEvent(skuDetailsJson, receiptJson, userJson);
    }

    /**
     * Builds the older GooglePurchaseEvent, which needs a separate sku details JSON and converts
     * through BankCheckReceipt.
     */
    @Deprecated
    @NonNull
    public static MRGSPurchaseEvent google(@NonNull String skuDetails, @NonNull String purchaseData, @NonNull String dataSignature) {
        return new GooglePurchaseEvent(skuDetails, purchaseData, dataSignature);
    }

    @Deprecated
    @NonNull
    public static MRGSPurchaseEvent google(@NonNull MRGSProductInfo skuDetails, @NonNull String purchaseData, @NonNull String dataSignature) {
        throw null;
    }

    /**
     * Passes a new empty list, so GooglePurchaseEventV3 takes product ids from the purchase data
     * itself.
     */
    @NonNull
    public static MRGSPurchaseEvent google(@NonNull String purchaseData, @NonNull String dataSignature) {
        return google(purchaseData, dataSignature, new ArrayList<>());
    }

    /**
     * @param products        if null or empty then will be taken from purchase data
     */
    @NonNull
    public static MRGSPurchaseEvent google(@NonNull String purchaseData, @NonNull String dataSignature, @Nullable List<MRGSProductInfo> products) {
        // A null product list is replaced by an empty list in the constructor, so it behaves the
        // same as an empty list.
        return new GooglePurchaseEventV3(products, purchaseData, dataSignature);
    }

    @NonNull
    public static MRGSPurchaseEvent huawei(@NonNull String inAppPurchaseData, @NonNull String inAppSignature) {
        // A null carrier id means toRequest never calls setCarrierId.
        return new HuaweiPurchaseEvent(inAppPurchaseData, inAppSignature, null);
    }

    @NonNull
    public static MRGSPurchaseEvent huawei(@NonNull String inAppPurchaseData, @NonNull String inAppSignature, @Nullable String carrierId) {
        return new HuaweiPurchaseEvent(inAppPurchaseData, inAppSignature, carrierId);
    }

    @NonNull
    public static MRGSPurchaseEvent samsung(@NonNull String productVoJson, @NonNull String purchaseVoJson) {
        return new SamsungPurchaseEvent(productVoJson, purchaseVoJson);
    }

    /**
     * @param revenue instance of in app payments
     */
    @NonNull
    public static MRGSPurchaseEvent custom(@NonNull MRGSRevenue revenue) {
        // The resulting event cannot be turned into a request; consumers read it through
        // getRevenue and getPaymentPlatform.
        return new CustomPurchaseEvent(revenue, null);
    }

    /**
     * @param revenue instance of in app payments
     * @param paymentPlatform information about payment platform
     */
    @NonNull
    public static MRGSPurchaseEvent custom(@NonNull MRGSRevenue revenue,
                                           @Nullable String paymentPlatform) {
        return new CustomPurchaseEvent(revenue, paymentPlatform);
    }

    /* package */ abstract MRGSRequest toRequest();

    /**
     * Maps the Amazon product, receipt and user JSON strings into one BankCheckReceipt with only
     * string fields; no numeric price or currency is derived.
     */
    static class AmazonPurchaseEvent extends MRGSPurchaseEvent {

        @NonNull private final String productJson;
        @NonNull private final String receiptJson;
        @NonNull private final String userDataJson;

        private AmazonPurchaseEvent(@NonNull String productJson, @NonNull String receiptJson, @NonNull String userDataJson) {
            super("amazon", true);
            this.productJson = productJson;
            this.receiptJson = receiptJson;
            this.userDataJson = userDataJson;
        }

        @Override
        MRGSRequest toRequest() {
            checkPreconditions();

            final BankCheckReceipt request = new BankCheckReceipt(statOnly, true);
            request.setBilling(billing);

            // Missing keys fall back to "", so an absent field reaches the request as an empty
            // string rather than null. The price is passed on as the raw string from the product
            // JSON.
            MRGSMap product = mapWithString(productJson);
            request.setProductSku(product.get("sku", ""));
            request.setProductType(product.get("productType", ""));
            request.setProductTitle(product.get("title", ""));
            request.setProductDescription(product.get("description", ""));
            request.setPrice(product.get("price", ""));

            MRGSMap purchaseReceipt = mapWithString(receiptJson);
            // The store's receiptId serves as the transaction id.
            request.setTransactionId(purchaseReceipt.get("receiptId", ""));

            MRGSMap purchaseUserData = mapWithString(userDataJson);
            // The app's own current user goes into userId, while the store account's userId from
            // the user JSON becomes the transaction user.
            request.setUserId(getUserId());
            request.setTransactionUser(purchaseUserData.get("userId", ""));

            return request;
        }

        /**
         * Checks run in field order and the first empty string raises the error. Text that is not
         * valid JSON is not rejected here.
         */
        private void checkPreconditions() {
            if (isEmpty(productJson)) {
                throw new IllegalArgumentException("productJson - cannot be null or empty");
            }
            if (isEmpty(receiptJson)) {
                throw new IllegalArgumentException("receiptJson - cannot be null or empty");
            }
            if (isEmpty(userDataJson)) {
                throw new IllegalArgumentException("userDataJson - cannot be null or empty");
            }
        }
    }

    static class GooglePurchaseEvent extends MRGSPurchaseEvent {

        @NonNull final String skuDetails;
        @NonNull final String purchaseData;
        @NonNull final String dataSignature;

        private GooglePurchaseEvent(@NonNull String skuDetails, @NonNull String purchaseData, @NonNull String dataSignature) {
            super("google", true);
            this.skuDetails = skuDetails;
            this.purchaseData = purchaseData;
            this.dataSignature = dataSignature;
        }

        @Override
        MRGSRequest toRequest() {
            checkPreconditions();

            // The purchase JSON supplies the order data and quantity, and the sku JSON supplies
            // the product description and price fields.
            MRGSMap purchaseMap = mapWithString(purchaseData);
            MRGSMap skuMap = mapWithString(skuDetails);

            String productId = skuMap.get("productId", "");
            String title = skuMap.get("title", "");
            String description = skuMap.get("description", "");
            String type = skuMap.get("type", "");
            // See getTransactionId: test products get a generated id, and real purchases use
            // orderId or a hash.
            String orderId = getTransactionId(productId, purchaseMap);
            Optional<Double> priceDouble = getPriceDouble(skuMap);
            Optional<String> currencyCode = getCurrency(skuMap);
            String formattedPrice = skuMap.get("price", "");
            // The receipt sent on is a JSON object wrapping the signature and the untouched
            // purchase string under "signature" and "data".
            String receipt = stringWithMap(new MRGSMap().addObject("signature", dataSignature)
                    .addObject("data", purchaseData));
            // Quantity defaults to 1 when the purchase data has none.
            Integer quantity = purchaseMap.get("quantity", 1);

            final BankCheckReceipt request = new BankCheckReceipt(statOnly, true);

            request.setProductSku(productId);
            request.setProductDescription(description);
            request.setProductTitle(title);
            request.setProductType(type);
            request.setUserId(getUserId());
            request.setTransactionId(orderId);
            request.setTransactionReceipt(receipt);
            request.setBilling(billing);
            request.setQuantity(quantity);
            // The three raw strings are also handed over unchanged, alongside the fields parsed
            // from them.
            request.setGooglePurchaseInfo(skuDetails, purchaseData, dataSignature);

            // A numeric price is used only when both micros and currency exist; otherwise the
            // formatted display string from "price" is sent instead.
            if (priceDouble.isPresent() && currencyCode.isPresent()) {
                request.setPrice(priceDouble.get(), currencyCode.get());
            } else {
                request.setPrice(formattedPrice);
            }

            return request;
        }

        private void checkPreconditions() {
            if (isEmpty(skuDetails)) {
                throw new IllegalArgumentException("skuDetails - cannot be null or empty");
            }
            if (isEmpty(purchaseData)) {
                throw new IllegalArgumentException("purchaseData - cannot be null or empty");
            }
            if (isEmpty(dataSignature)) {
                throw new IllegalArgumentException("dataSignature - cannot be null or empty");
            }
        }

        /**
         * Picks the transaction id in three steps. Test product ids get a fresh value, an explicit
         * orderId is used when the key exists, and otherwise an md5 of productId, purchaseTime and
         * purchaseToken concatenated in that order is used.
         */
        private String getTransactionId( String productId, MRGSMap purchaseMap) {
            final String result;
            if ("android.test.purchased".equals(productId) || "android.test.reward".equals(productId)) {
                // The reserved test product ids carry no real order id, so a generated unique id
                // with the Unix time appended makes each call produce a new value.
                result = generateUniqueId() + timeUnix();
            } else {
                if (purchaseMap.containsKey("orderId")) {
                    result = purchaseMap.valueForKey("orderId").toString();
                } else {
                    // Hashing the same three fields gives the same id each time the same purchase
                    // is reported.
                    String orderId = "" + purchaseMap.get("productId") + purchaseMap.get("purchaseTime") + purchaseMap.get("purchaseToken");
                    result = md5(orderId);
                }
            }

            return result;
        }

        private Optional<Double> getPriceDouble(MRGSMap skuMap) {
            Object priceMicros = skuMap.get("price_amount_micros");
            if (priceMicros != null) {
                // toString accepts both numeric and string values in the map; for example,
                // "990000" times 0.000001 gives 0.99.
                double price = Double.parseDouble(priceMicros.toString()) * 0.000001d;
                return Optional.of(price);
            } else {
                return Optional.empty();
            }
        }

        private Optional<String> getCurrency(MRGSMap skuMap) {
            Object currencyCode = skuMap.get("price_currency_code");
            if (currencyCode != null) {
                return Optional.of((String) currencyCode);
            } else {
                return Optional.empty();
            }
        }
    }

    /**
     * Google Play purchase that is validated by the server.
     */
    static class GooglePurchaseEventV3 extends MRGSPurchaseEvent {

        /**
         * Never null after construction; an empty list makes toHttpRequest read product ids from
         * the purchase data.
         */
        @NonNull final List products;
        @NonNull final String purchaseData;
        @NonNull final String dataSignature;

        private GooglePurchaseEventV3(@Nullable List products, @NonNull String purchaseData, @NonNull String dataSignature) {
            super("google", true);
            this.products = products != null ? products : new ArrayList<>();
            this.purchaseData = purchaseData;
            this.dataSignature = dataSignature;
        }

        @Override
        MRGSRequest toRequest() {
            // This event is only sent through toHttpRequest; calling toRequest always throws.
            throw new IllegalStateException("not supported. It's used only for new server API");
        }

        /**
         * Validates the inputs, parses purchaseData, then builds the JSON body in a fixed order:
         * core purchase fields, creation time, then the device, user and app objects and the
         * appsflyerId. It returns a persistent POST to the host's validation URL for the current
         * app id. Missing or malformed input surfaces as IllegalArgumentException.
         */
        final HttpRequest toHttpRequest() {
            checkPreconditions();

            try {
                final JSONObject data  = new JSONObject(purchaseData);
                // purchaseToken sits inside the JSON, so it can only be checked after parsing; a
                // missing token defaults to "" and is then rejected.
                final String purchaseToken = data.optString("purchaseToken", "");
                if (isEmpty(purchaseToken)) {
                    throw new IllegalArgumentException("purchaseToken - cannot be null or empty");
                }

                // Always sent as an empty array.
                final JSONArray productDetails = new JSONArray();
                // Sent as isSubscription; it is false when the purchase data has no autoRenewing
                // flag.
                final boolean autoRenewing = data.optBoolean("autoRenewing", false);
                final JSONArray productIds;

                if (products.isEmpty()) {
                    productIds = collectProductIds(data);
                } else {
                    productIds = new JSONArray();
                    for (Object productInfo: products) {
                        // Any non-null entry fails the cast to the product type
                        if (productInfo != null) {
                            throw new ClassCastException();
                        }
                    }
                }

                final JSONObject body = new JSONObject();
                // The body sets statOnly to true directly instead of reading the field, which also
                // holds true.
                body.put("statOnly", true);
                body.put("productIds", productIds);
                body.put("productDetails", productDetails);
                body.put("purchaseToken", purchaseToken);
                // Put as a parsed object, so the receipt appears as nested JSON in the body rather
                // than as an escaped string.
                body.put("transactionReceipt", data);
                body.put("isSubscription", autoRenewing);
                body.put("purchaseSignature", dataSignature);

                // purchaseTime is taken as milliseconds and sent as whole seconds (for example,
                // 5000 becomes 5). The key is omitted when the value is absent, zero or negative.
                final long purchaseTime = data.optLong("purchaseTime", 0);
                if (purchaseTime > 0) {
                    body.put("createTime", purchaseTime / 1000);
                }

                // Each helper adds its nested object only when it has something to put in it.
                putDevice(body);
                putUser(body);
                putApp(body);

                // The key is added only when the id is non-empty.
                String appsFlyerId = getAppsFlyerId();
                if (isNotEmpty(appsFlyerId)) {
                    body.put("appsflyerId", appsFlyerId);
                }

                String appId = MRGSApplication.getInstance().getAppId();
                // The host builds the validation URL from the app id; the cast requires the
                // service instance to be MRGServiceImpl.
                MRGSHost host = ((MRGServiceImpl) MRGService.getInstance()).getHost();
                // Marked persistent and posted as a JSON body with a JSON media type.
                return new HttpRequest.Builder()
                        .url(host.validateGooglePurchase(appId))
                        .mediaType(MediaType.APPLICATION_JSON)
                        .post(HttpRequest.Body.create(MediaType.APPLICATION_JSON, body.toString()))
                        .persistent(true)
                        .build();
            } catch (JSONException e) {
                // Catches parse failures of purchaseData and any JSONException from building the
                // body, and reports both as invalid purchase data.
                throw new IllegalArgumentException("purchaseData - invalid json", e);
            }
        }

        /**
         * Unlike the older Google event, no sku details are required; only the purchase string and
         * signature must be non-empty.
         */
        private void checkPreconditions() {
            if (isEmpty(purchaseData)) {
                throw new IllegalArgumentException("purchaseData - cannot be null or empty");
            }
            if (isEmpty(dataSignature)) {
                throw new IllegalArgumentException("dataSignature - cannot be null or empty");
            }
        }

        /**
         * Prefers an existing "productIds" array. Otherwise it wraps a single non-empty
         * "productId" in a new array, and it returns an empty array when neither key is present.
         */
        private JSONArray collectProductIds(JSONObject data) {
            final JSONArray productIds = data.optJSONArray("productIds");

            if (productIds != null) {
                return productIds;
            }

            JSONArray productId = new JSONArray();
            // A null default lets isNotEmpty skip a missing key, so no null entry is added to the
            // array.
            String id = data.optString("productId", null);

            if (isNotEmpty(id)) {
                productId.put(id);
            }

            return productId;
        }

        /**
         * Each identifier is added only when non-empty; the advertising id and vendor id go under
         * the idfa and idfv keys.
         */
        private void putDevice(JSONObject body) throws JSONException {
            final JSONObject device = new JSONObject();
            device.put("platform", "Android");

            DeviceImpl mrgsDevice = (DeviceImpl) MRGSDevice.getInstance();
            String deviceId = mrgsDevice.getDeviceId();
            if (isNotEmpty(deviceId)) {
                device.put("deviceId", deviceId);
            }
            String country = mrgsDevice.getCountry();
            if (isNotEmpty(country)) {
                device.put("country", country);
            }
            String advertisingId = getAdvertisingId();
            if (isNotEmpty(advertisingId)) {
                device.put("idfa", advertisingId);
            }
            String vendorId = getVendorId();
            if (isNotEmpty(vendorId)) {
                device.put("idfv", vendorId);
            }
            if (device.length() > 0) {
                body.put("device", device);
            }
        }

        /**
         * The whole user object is left out when there is no current user.
         */
        private void putUser(JSONObject body) throws JSONException {
            String userId = getUserId();
            if (isEmpty(userId)) {
                return;
            }
            final JSONObject user = new JSONObject();
            user.put("userId", userId);
            body.put("user", user);
        }

        /**
         * Adds version, build and, only when the application object is MRGSApplicationImpl, the
         * installer package. An empty app object is not attached.
         */
        private void putApp(JSONObject body) throws JSONException {
            final JSONObject app = new JSONObject();
            String appVersion = MRGSApplication.getInstance().getApplicationVersion();
            if (isNotEmpty(appVersion)) {
                app.put("version", appVersion);
            }
            String build = MRGSApplication.getInstance().getApplicationBuild();
            if (isNotEmpty(build)) {
                app.put("build", build);
            }
            if (MRGSApplication.getInstance() instanceof MRGSApplicationImpl) {
                String installerSource = ((MRGSApplicationImpl) MRGSApplication.getInstance()).getInstallerAppPackage();
                if (isNotEmpty(installerSource)) {
                    app.put("installerSource", installerSource);
                }
            }
            if (app.length() > 0) {
                body.put("app", app);
            }
        }
    }

    /**
     * Reads everything from the single Huawei purchase JSON, since no separate product JSON
     * exists; the title comes from productName and no description is set.
     */
    static class HuaweiPurchaseEvent extends MRGSPurchaseEvent {

        @NonNull final String inAppPurchaseDataJson;
        @NonNull final String inAppSignature;
        @Nullable final String carrierId;

        private HuaweiPurchaseEvent(@NonNull String inAppPurchaseDataJson,
                                    @NonNull String inAppSignature,
                                    @Nullable String carrierId) {
            super("huawei", true);
            this.inAppPurchaseDataJson = inAppPurchaseDataJson;
            this.inAppSignature = inAppSignature;
            this.carrierId = carrierId;
        }

        @Override
        MRGSRequest toRequest() {
            checkPreconditions();

            MRGSMap purchaseMap = mapWithString(inAppPurchaseDataJson);

            String productId = purchaseMap.get("productId", "");
            String productName = purchaseMap.get("productName", "");
            // See getType for how the numeric kind maps to a type string.
            String type = getType(purchaseMap);
            String orderId = purchaseMap.get("orderId", "");
            Optional<Double> priceDouble = getPriceDouble(purchaseMap);
            String currencyCode = purchaseMap.get("currency", "");
            String receipt = stringWithMap(new MRGSMap().addObject("signature", inAppSignature)
                    .addObject("data", inAppPurchaseDataJson));

            final BankCheckReceipt request = new BankCheckReceipt(statOnly, true);

            request.setProductSku(productId);
            request.setProductTitle(productName);
            request.setProductType(type);
            request.setUserId(getUserId());
            request.setTransactionId(orderId);
            request.setTransactionReceipt(receipt);
            request.setBilling(billing);
            // A missing price is sent as 0 micros here, while setPrice below is skipped in that
            // case.
            request.setHuaweiPurchaseInfo(productId, orderId, type, getPriceMicros(purchaseMap).orElse(0L), currencyCode);

            if (isNotEmpty(carrierId)) {
                request.setCarrierId(carrierId);
            }
            // Both a price and a non-empty currency are required. Unlike the Google event, there
            // is no string fallback, so the price stays unset otherwise.
            if (priceDouble.isPresent() && currencyCode.length() > 0) {
                request.setPrice(priceDouble.get(), currencyCode);
            }

            return request;
        }

        private void checkPreconditions() {
            if (isEmpty(inAppPurchaseDataJson)) {
                throw new IllegalArgumentException("inAppPurchaseDataJson - cannot be null or empty");
            }
            if (isEmpty(inAppSignature)) {
                throw new IllegalArgumentException("inAppSignature - cannot be null or empty");
            }
        }

        /**
         * A kind of 0 maps to "cons", 1 to "noncons" and 2 to "subs"; a missing kind (defaulted to
         * -1) or any other value maps to "unknown".
         */
        private String getType(MRGSMap purchaseMap) {
            int kind = purchaseMap.get("kind", -1);
            switch (kind) {
                case 0:
                    return "cons";
                case 1:
                    return "noncons";
                case 2:
                    return "subs";
                default:
                    return "unknown";
            }
        }

        private Optional<Long> getPriceMicros(MRGSMap purchaseMap) {
            Object priceMicros = purchaseMap.get("price");
            if (priceMicros != null) {
                // Treats price as hundredths of a unit, for example 199 times 10000 gives 1990000
                // micros. The value must be whole-number text, or parseLong throws
                // NumberFormatException.
                long price = Long.parseLong(priceMicros.toString()) * 10000;
                return Optional.of(price);
            } else {
                return Optional.empty();
            }
        }

        private Optional<Double> getPriceDouble(MRGSMap purchaseMap) {
            Object priceMicros = purchaseMap.get("price");
            if (priceMicros != null) {
                // Same hundredths reading as getPriceMicros: 199 times 0.01 gives 1.99.
                double price = Double.parseDouble(priceMicros.toString()) * 0.01d;
                return Optional.of(price);
            } else {
                return Optional.empty();
            }
        }
    }

    /**
     * Builds a BankCheckReceipt from a product JSON and a purchase JSON whose keys carry an "m"
     * prefix.
     */
    static class SamsungPurchaseEvent extends MRGSPurchaseEvent {

        @NonNull final String productVoJson;
        @NonNull final String purchaseVoJson;

        private SamsungPurchaseEvent(@NonNull String productVoJson, @NonNull String purchaseVoJson) {
            super("samsung", true);
            this.productVoJson = productVoJson;
            this.purchaseVoJson = purchaseVoJson;
        }

        @Override
        MRGSRequest toRequest() {
            checkPreconditions();

            MRGSRequest request;

            final BankCheckReceipt checkReceipt = new BankCheckReceipt(statOnly, true);
            checkReceipt.setBilling(billing);
            checkReceipt.setUserId(getUserId());

            MRGSMap productMap = mapWithString(productVoJson);
            String productId = productMap.get("mItemId", "");
            checkReceipt.setProductSku(productId);

            String type = productMap.get("mType", "");
            checkReceipt.setProductType(type);

            String title = productMap.get("mItemName", "");
            checkReceipt.setProductTitle(title);

            String description = productMap.get("mItemDesc", "");
            checkReceipt.setProductDescription(description);

            // Fed the product map, despite the parameter names of the helpers.
            Optional<Double> priceOpt = getPrice(productMap);
            Optional<String> currencyCode = getCurrency(productMap);
            // A numeric price is used only when both mItemPrice and mCurrencyCode exist; otherwise
            // the display string from mItemPriceString is sent.
            if (priceOpt.isPresent() && currencyCode.isPresent()) {
                checkReceipt.setPrice(priceOpt.get(), currencyCode.get());
            } else {
                String priceString = productMap.get("mItemPriceString", "");
                checkReceipt.setPrice(priceString);
            }

            MRGSMap purchaseMap = mapWithString(purchaseVoJson);
            // mPaymentId becomes the transaction id and mPurchaseId becomes the receipt; both
            // default to "".
            String transactionId = purchaseMap.get("mPaymentId", "");

            checkReceipt.setTransactionId(transactionId);

            String receipt = purchaseMap.get("mPurchaseId", "");
            checkReceipt.setTransactionReceipt(receipt);
            String verifyUrl = purchaseMap.get("mVerifyUrl", "");
            // The verify URL is set only when the purchase JSON carries a non-empty one.
            if (isNotEmpty(verifyUrl)) {
                checkReceipt.setVerifyUrl(verifyUrl);
            }
            // A missing price is sent as "0" micros and a missing currency as "".
            checkReceipt.setSamsungPurchaseInfo(productId, transactionId, type, getPriceMicros(productMap).orElse("0"), currencyCode.orElse(""));

            request = checkReceipt;
            return request;
        }

        private void checkPreconditions() {
            if (isEmpty(productVoJson)) {
                throw new IllegalArgumentException("productVoJson - cannot be null or empty");
            }
            if (isEmpty(purchaseVoJson)) {
                throw new IllegalArgumentException("purchaseVoJson - cannot be null or empty");
            }
        }

        /**
         * The cast requires mItemPrice to be held as a Double in the map.
         */
        private Optional<Double> getPrice(MRGSMap purchaseMap) {
            Object price = purchaseMap.get("mItemPrice");
            if (price != null) {
                return Optional.of((Double) price);
            } else {
                return Optional.empty();
            }
        }

        private Optional<String> getPriceMicros(MRGSMap purchaseMap) {
            Object priceMicros = purchaseMap.get("mItemPrice");
            if (priceMicros != null) {
                // Scales units to micros and rounds to absorb floating error: 0.99 times 1000000
                // rounds to 990000, giving "990000".
                String price = String.valueOf(Math.round((double) priceMicros * 1000000));
                return Optional.of(price);
            } else {
                return Optional.empty();
            }
        }

        private Optional<String> getCurrency(MRGSMap purchaseMap) {
            Object currencyCode = purchaseMap.get("mCurrencyCode");
            if (currencyCode != null) {
                return Optional.of((String) currencyCode);
            } else {
                return Optional.empty();
            }
        }
    }

    /**
     * Carries a revenue object and an optional platform name, and is read through its getters
     * instead of being converted to a request.
     */
    static class CustomPurchaseEvent extends MRGSPurchaseEvent {

        private final String paymentPlatform;
        private final MRGSRevenue revenue;

        private CustomPurchaseEvent(MRGSRevenue data, String paymentPlatform) {
            super("custom", true);
            this.paymentPlatform = paymentPlatform;
            this.revenue = data;
        }

        public String getPaymentPlatform() {
            return paymentPlatform;
        }

        public MRGSRevenue getRevenue() {
            return revenue;
        }

        @Override
        MRGSRequest toRequest() {
            // Always throws, so any path that calls toRequest must handle custom events
            // separately.
            throw new IllegalArgumentException("CustomPurchaseEvent can't converted to MRGSRequest.");
        }

    }
}
