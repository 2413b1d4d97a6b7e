/*
 * Turns the back end's answer to a store's payment check into AppsFlyer events, sent through the
 * SDK's analytics implementation. The answer is parsed into a PaymentCheck, which decides whether
 * the client reports it at all and lists the products to report. The transaction id comes from the
 * request that was sent, and each product gives one purchase, trial or subscription event.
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

import org.json.JSONObject;

/**
 * Reports to AppsFlyer the payments that a store's payment check (e.g. "payments_catappult_add")
 * validated for the first time: {"status":200,"response":{status, products:[...]}}. A trial, a
 * subscription or a purchase event per product, in the store's name.
 */
final class PaymentCheckHandler implements MRGSTransferManager.MRGSTransferManagerDelegate {
    /**
     * The store's name, passed to each trial and subscription event and used in every log line.
     */
    private final String billingName;

    PaymentCheckHandler(@NonNull String billingName) {
        this.billingName = billingName;
    }

    @Override
    public void uploadFinished(String responseJson, MRGSMap requestParams) {
        try {
            JSONObject json = new JSONObject(responseJson);
            JSONObject response = json.optJSONObject("response");
            // optInt gives 0 for a missing top-level status, so only an explicit 200 with a
            // "response" object goes on; for example, status 500 returns without logging.
            if (json.optInt("status") != 200 || response == null) {
                return;
            }
            PaymentCheck check = new PaymentCheck(response);
            // Both checks must pass: the check's "sendToAf" flag defaults to true, and a first
            // client validation needs a non-negative status, plus either the explicit flag or
            // status 0.
            if (!check.getShouldSendToAppsflyer() || !check.isFirstClientValidation()) {
                MRGSLog.d("MRGSAnalytics " + billingName + " payment isn't reported from the client: " + check);
                return;
            }
            // The transaction id is read from the POST values of the request that was sent, so
            // every event from this answer carries the same id.
            MRGSMap post = (MRGSMap) MapUtils.get(requestParams, "POST", new MRGSMap());
            String transactionId = (String) MapUtils.get(post, "transactionId", "");
            // The tracking methods are called on the implementation class; if the instance is of
            // another type, the cast throws and the catch below logs it.
            AnalyticsImpl analytics = (AnalyticsImpl) MRGSAnalytics.getInstance();
            for (PaymentCheck.Product product : check.getProducts()) {
                // Order of choice: a non-subscription is a purchase, a subscription in its trial
                // period is a trial, and any other subscription is a subscription event.
                if (!product.isSubscription()) {
                    // A test purchase is tracked with price 0, so a 4.99 test product adds no
                    // revenue.
                    analytics.trackPurchase(product.getProductId(), transactionId, product.getCurrency(),
                            product.getQuantity(), check.isTestPurchase() ? 0 : product.getPrice());
                } else if (product.isTrialPeriod()) {
                    analytics.trackTrial(TrialEvent.newEvent(billingName, transactionId, product));
                } else {
                    analytics.trackSubscription(SubscriptionEvent.newEvent(billingName, transactionId, product,
                            product.isNewSubscription(), check.isTestPurchase()));
                }
            }
        } catch (Exception e) {
            // A JSON parse error, a failed cast or a failing event is logged here and never
            // reaches the transfer manager.
            MRGSLog.error("MRGSAnalytics " + billingName + " payment check, failed: ", e);
        }
    }

    @Override
    public void uploadFailed(MRGSMap response, String error, MRGSMap requestParams) {
    }
}
