package games.my.mrgs.stub;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Locale;

/**
 * STAND-IN for the billing part of the SDK's back end (see {@link BackendServer}):
 * <ul>
 * <li>POST /billing/region {storeCountryCode?, customCountryCode?}: MyGames billing is open in the
 * country asked for (the custom code, else the store's), and closed when none is sent:
 * {"response":{"available", "countryCode"}}; a code that is not two letters is answered 400;</li>
 * <li>POST /billing/purchase/{appId} {marketPurchaseToken}: the purchase check answers the token
 * as unpaid and unverified: {"response":{"appId", "marketPurchaseToken", "status":-1, "paid":false}};</li>
 * </ul>
 * Every request is kept by the server ({@link BackendServer#requests()}, {@link BackendServer#actions()}).
 */
final class BillingBackend implements BackendServer.Area {

    @Override
    public boolean handle(HttpExchange exchange, BackendServer.Received request) throws IOException, JSONException {
        if (request.path.equals("/billing/region")) {
            JSONObject body = new JSONObject(request.body);
            String country = body.optString("customCountryCode", "");
            if (country.isEmpty()) {
                country = body.optString("storeCountryCode", "");
            }
            if (!country.isEmpty() && !country.matches("[A-Za-z]{2}")) {
                BackendServer.respond(exchange, 400, new JSONObject().put("error", "bad country code: " + country).toString());
                return true;
            }
            JSONObject response = new JSONObject().put("available", !country.isEmpty())
                    .put("countryCode", country.isEmpty() ? JSONObject.NULL : country.toUpperCase(Locale.ROOT));
            BackendServer.respond(exchange, 200, new JSONObject().put("response", response).toString());
            return true;
        }
        if (request.path.startsWith("/billing/purchase/")) {
            String token = new JSONObject(request.body).getString("marketPurchaseToken");
            JSONObject response = new JSONObject().put("appId", request.path.substring("/billing/purchase/".length()))
                    .put("marketPurchaseToken", token).put("status", -1).put("paid", false);
            BackendServer.respond(exchange, 200, new JSONObject().put("response", response).toString());
            return true;
        }
        return false;
    }
}
