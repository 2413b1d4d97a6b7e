package games.my.mrgs.stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * STAND-IN's part for the analytics modules (see BackendServer): the store payment check
 * "payments_catappult_add", whose answers the AppsFlyer and Firebase modules report (the billing
 * that sends it is not in this app). Kept with the other actions; each product of the request
 * is answered unpaid and unverified: status -1, no payment.
 */
final class AnalyticsBackend implements BackendServer.Area {

    @Override
    public JSONObject answer(String action, JSONObject post) throws JSONException {
        if (!"payments_catappult_add".equals(action)) {
            return null;
        }
        JSONArray asked = post != null ? post.optJSONArray("products") : null;
        JSONArray products = new JSONArray();
        for (int i = 0; asked != null && i < asked.length(); i++) {
            JSONObject product = asked.getJSONObject(i);
            products.put(new JSONObject()
                    .put("productId", product.optString("productId"))
                    .put("price", product.optDouble("price", 0))
                    .put("currency", product.optString("currency"))
                    .put("quantity", product.optInt("quantity", 1))
                    .put("paymentAmount", 0)
                    .put("status", -1));
        }
        return new JSONObject().put("status", 200).put("response", new JSONObject()
                .put("status", -1)
                .put("isFirstClientValidation", false)
                .put("isTestPurchase", false)
                .put("isFirstPaymentUser", false)
                .put("products", products));
    }
}
