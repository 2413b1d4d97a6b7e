/*
 * Receives billing-check results from the transfer manager and decides whether and how each
 * purchase is reported to AppsFlyer through AnalyticsImpl. The check result JSON arrives in the
 * parameter named requestUrl, while serverResponse holds the original request: its SENDING_PARAMS
 * carry store data and its POST carries product and transaction details. A purchase must pass the
 * error, server-side reporting and already-sent checks before it is routed as a trial, a
 * subscription or a one-time purchase. One-time purchases try Google, Samsung, Huawei and Amazon
 * data in that order, then fall back to raw transaction fields.
 */
package games.my.mrgs.analytics.internal;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.analytics.MRGSAnalytics;
import games.my.mrgs.analytics.internal.events.SubscriptionEvent;
import games.my.mrgs.analytics.internal.events.TrialEvent;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.MapUtils;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSStringUtils;

final class BillingCheckHandler implements MRGSTransferManager.MRGSTransferManagerDelegate {

    @Override
    public void uploadFinished(String requestUrl, MRGSMap serverResponse) {
        // Without the original request there is nothing to build a report from.
        if (serverResponse == null) {
            return;
        }
        MRGSMap response = MRGSJson.mapWithString(requestUrl);
        // Skips results that don't parse, have no action, or carry an errorText.
        if (response == null
            || response.valueForKey("action") == null
            || response.valueForKey("errorText") != null) {
            return;
        }
        // sendToAf defaults to true, so only an explicit false skips client reporting.
        if (!isAllowSendSubscriptionToAf(response)) {
            MRGSLog.d("MRGSAnalytics Purchase won't be reported to AppsFlyer from client. It's reported via S2S.");
            return;
        }
        if (isAlreadySent(response)) {
            MRGSLog.vp("MRGSAnalytics trackPurchase was sent before: " + response);
            return;
        }
        MRGSLog.vp("MRGSAnalytics trackPurchase: " + response);
        // The product type comes from the request's POST data, while the trial flag comes from the
        // check result.
        boolean isPurchaseSubscription = isPurchaseSubscription(serverResponse);
        if (isPurchaseSubscription) {
            boolean isTrialPeriod = (boolean) MapUtils.get(response, "isTrialPeriod", Boolean.FALSE);
            if (isTrialPeriod) {
                trackTrial(serverResponse);
            } else {
                trackSubscription(response, serverResponse);
            }
        } else {
            trackPurchase(response, serverResponse);
        }
    }

    /**
     * Returns true, meaning skip, for a missing or negative status. With a non-negative status and
     * isFirstClientValidation present, a purchase is reported only when that flag is true; without
     * the flag, only status 0 counts as new. E.g. status 0 with no flag is sent, and status 2 with
     * the flag true is sent too.
     */
    private boolean isAlreadySent(@NonNull MRGSMap response) {
        int status = (int) response.get("status", -1);
        MRGSLog.vp("MRGSAnalytics status: " + status);
        if (status >= 0) {
            if (response.containsKey("isFirstClientValidation")) {
                boolean isFirstClientValidation = (boolean) response.get("isFirstClientValidation", Boolean.FALSE);
                MRGSLog.vp("MRGSAnalytics isFirstClientValidation: " + isFirstClientValidation);
                return !isFirstClientValidation;
            } else {
                return status != 0;
            }
        }
        return true;
    }

    @Override
    public void uploadFailed(MRGSMap serverResponse, String errorText, MRGSMap requestParams) {
    }

    private void trackPurchase(@NonNull MRGSMap response, @NonNull MRGSMap params) {
        MRGSMap sendingParams = (MRGSMap) params.get("SENDING_PARAMS");
        MRGSMap postParams = (MRGSMap) MapUtils.get(params, "POST", null);
        if (sendingParams == null) {
            MRGSLog.vp("MRGSAnalytics trackPurchase, failed: sending params is null");
            return;
        }
        boolean isInIntroOfferPeriod = (boolean) MapUtils.get(response, "isInIntroOfferPeriod", Boolean.FALSE);
        // The offer price is applied only during an intro offer period. It is written into
        // sendingParams so that every store handler picks it up through
        // getDiscountPriceFromParams.
        if (postParams != null && isInIntroOfferPeriod) {
            tryToAddDiscountPrice(sendingParams, postParams);
        }
        // The test flag arrives as an int, and only 1 marks a test purchase.
        boolean isTestPurchase = ((int) MapUtils.get(response, "isTestPurchase", 0)) == 1;
        if (!trackGooglePurchase(sendingParams, isTestPurchase) && !trackSamsungPurchase(sendingParams, isTestPurchase) && !trackHuaweiPurchase(sendingParams, isTestPurchase)) {
            // Runs only when no store-specific data matched.
            if (postParams == null || !trackAmazonPurchase(response, postParams)) {
                try {
                    String transactionIdentifier = (String) postParams.get("transactionIdentifier");
                    String orderId = (String) postParams.get("transactionId");
                    int quantity = (int) postParams.get("quantity", 1);
                    String priceMicros = sendingParams.containsKey("price_micros") ? (String) sendingParams.get("price_micros") : null;
                    String currency = sendingParams.containsKey("currency") ? (String) sendingParams.get("currency") : null;
                    // Converts price_micros; if that is missing or unparseable, or the currency is
                    // empty, the result's paymentAmount is used in USD instead, e.g. paymentAmount
                    // 5 is sent as 5.0 USD.
                    Double price = AppsFlyerUtils.priceMicrosToRevenue(priceMicros);
                    if (price == null || MRGSStringUtils.isEmpty(currency)) {
                        price = ((Number) response.get("paymentAmount", 0)).doubleValue();
                        currency = "USD";
                    }
                    ((AnalyticsImpl) MRGSAnalytics.getInstance()).trackPurchase(transactionIdentifier, orderId, currency, quantity, isTestPurchase ? 0 : price);
                } catch (Exception e) {
                    MRGSLog.error("MRGSAnalytics trackPurchase, failed: cause: ", e);
                }
            }
        }
    }

    /**
     * Copies product.offerPrice.price into sendingParams as discount_price, using 0 when the price
     * key is absent.
     */
    private void tryToAddDiscountPrice(@NonNull MRGSMap sendingParams, @NonNull MRGSMap postParams) {
        MRGSMap product = (MRGSMap) MapUtils.get(postParams, "product", new MRGSMap());
        if (!product.isEmpty() && product.containsKey("offerPrice")) {
            MRGSMap offerPrice = (MRGSMap) MapUtils.get(product, "offerPrice", null);
            if (offerPrice != null) {
                sendingParams.put("discount_price", MapUtils.get(offerPrice, "price", 0));
            }
        }
    }

    /**
     * A purchase counts as Google only when item, data and signature are all non-empty; the
     * signature is checked but not passed on.
     */
    private boolean trackGooglePurchase(@NonNull MRGSMap sendingParams, boolean isTestPurchase) {
        String skuDetails = (String) sendingParams.get("GOOGLE_ITEM");
        String purchaseData = (String) sendingParams.get("GOOGLE_DATA");
        String dataSignature = (String) sendingParams.get("GOOGLE_SIGNATURE");
        int quantity = (int) sendingParams.get("quantity", 1);
        double price = getDiscountPriceFromParams(sendingParams);
        if (checkGooglePurchaseParams(skuDetails, purchaseData, dataSignature)) {
            ((AnalyticsImpl) MRGSAnalytics.getInstance()).trackPurchase(skuDetails, purchaseData, quantity, price, isTestPurchase);
            return true;
        }
        return false;
    }

    /**
     * The discount may arrive as a String or a Double; any other type, or no value, yields 0.0,
     * which later means no discount. E.g. "2.49" gives 2.49.
     */
    private double getDiscountPriceFromParams(@NonNull MRGSMap sendingParams) {
        Object price = sendingParams.get("discount_price");
        if (price instanceof String) {
            return Double.parseDouble((String) price);
        }
        if (price instanceof Double) {
            return (double) price;
        }
        return 0.0;
    }

    private boolean checkGooglePurchaseParams(String skuDetails, String purchaseData, String dataSignature) {
        if (MRGSStringUtils.isEmpty(skuDetails)) {
            MRGSLog.vp("MRGSAnalyticsModule:checkPurchaseParams error: skuDetails is empty");
            return false;
        }
        if (MRGSStringUtils.isEmpty(purchaseData)) {
            MRGSLog.vp("MRGSAnalyticsModule:checkPurchaseParams error: purchaseData is empty");
            return false;
        }
        if (MRGSStringUtils.isEmpty(dataSignature)) {
            MRGSLog.vp("MRGSAnalyticsModule:checkPurchaseParams error: dataSignature is empty");
            return false;
        }
        return true;
    }

    /**
     * Stores the discount in the item map, because trackSamsungPurchase reads discount_price from
     * the item rather than from sendingParams.
     */
    private boolean trackSamsungPurchase(@NonNull MRGSMap sendingParams, boolean isTestPurchase) {
        MRGSMap samsungItem = (MRGSMap) sendingParams.get("SAMSUNG_ITEM");
        if (samsungItem == null) {
            return false;
        }
        double price = getDiscountPriceFromParams(sendingParams);
        samsungItem.put("discount_price", price);
        ((AnalyticsImpl) MRGSAnalytics.getInstance()).trackSamsungPurchase(samsungItem, isTestPurchase);
        return true;
    }

    /**
     * Stores the discount in the item map, as the Samsung path does, because trackHuaweiPurchase
     * reads it from there.
     */
    private boolean trackHuaweiPurchase(@NonNull MRGSMap sendingParams, boolean isTestPurchase) {
        MRGSMap huaweiItem = (MRGSMap) sendingParams.get("HUAWEI_ITEM");
        if (huaweiItem == null) {
            return false;
        }
        double price = getDiscountPriceFromParams(sendingParams);
        huaweiItem.put("discount_price", price);
        ((AnalyticsImpl) MRGSAnalytics.getInstance()).trackHuaweiPurchase(huaweiItem, isTestPurchase);
        return true;
    }

    /**
     * Matches only when billing is "amazon" and a product map is present; the server's
     * paymentAmount and the transactionId are copied into that map in the form trackAmazonPurchase
     * reads.
     */
    private boolean trackAmazonPurchase(@NonNull MRGSMap response, MRGSMap params) {
        String billing = (String) params.get("billing");
        if (billing != null && billing.equals("amazon")) {
            MRGSMap amazonItem = (MRGSMap) params.get("product");
            if (amazonItem == null) {
                return false;
            }
            amazonItem.put("price_amount", response.get("paymentAmount"));
            amazonItem.put("transaction_id", params.get("transactionId"));
            ((AnalyticsImpl) MRGSAnalytics.getInstance()).trackAmazonPurchase(amazonItem);
            return true;
        }
        return false;
    }

    /**
     * Builds the trial event from POST; any failure while building or sending it is logged, not
     * propagated.
     */
    private void trackTrial(@NonNull MRGSMap params) {
        MRGSMap post = (MRGSMap) MapUtils.get(params, "POST", null);
        if (post == null) {
            MRGSLog.vp("MRGSAnalyticsModule trackTrial, failed: post params is null");
            return;
        }
        try {
            TrialEvent event = TrialEvent.newEvent(post);
            ((AnalyticsImpl) MRGSAnalytics.getInstance()).trackTrial(event);
        } catch (Throwable throwable) {
            MRGSLog.vp("MRGSAnalyticsModule trackTrial, failed: " + throwable);
        }
    }

    private void trackSubscription(@NonNull MRGSMap response, @NonNull MRGSMap params) {
        MRGSMap post = (MRGSMap) MapUtils.get(params, "POST", null);
        if (post == null) {
            MRGSLog.vp("MRGSAnalyticsModule trackSubscription, failed: post params is null");
            return;
        }
        try {
            // Status 0 marks a successful purchase; other statuses are still reported, with the
            // flag set to false.
            boolean isSuccessPurchase = (int) response.get("status", -1) == 0;
            boolean isInIntroOfferPeriod = (boolean) MapUtils.get(response, "isInIntroOfferPeriod", Boolean.FALSE);
            boolean isTestPurchase = ((int) MapUtils.get(response, "isTestPurchase", 0)) == 1;
            SubscriptionEvent event = SubscriptionEvent.newEvent(post, isSuccessPurchase, isInIntroOfferPeriod, isTestPurchase);
            ((AnalyticsImpl) MRGSAnalytics.getInstance()).trackSubscription(event);
        } catch (Throwable throwable) {
            MRGSLog.vp("MRGSAnalyticsModule trackSubscription, failed: " + throwable);
        }
    }

    private boolean isAllowSendSubscriptionToAf(MRGSMap response) {
        return (boolean) MapUtils.get(response, "sendToAf", Boolean.TRUE);
    }

    /**
     * Returns false when POST is missing, so such purchases take the one-time purchase path.
     */
    private boolean isPurchaseSubscription(@NonNull MRGSMap params) {
        MRGSMap post = (MRGSMap) MapUtils.get(params, "POST", null);
        if (post == null) {
            MRGSLog.vp("MRGSAnalyticsModule isPurchaseSubscription, failed: post params is null");
            return false;
        }
        String productType = (String) MapUtils.get(post, "productType", null);
        return AppsFlyerUtils.isSubscriptions(productType);
    }
}
