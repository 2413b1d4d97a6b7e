package games.my.mrgs.stub;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * STAND-IN for the privacy part of the SDK's back end (see BackendServer):
 * <ul>
 * <li>POST /gdpr/compliance {projectId, gdprHash, polling}: the agreement this stand-in holds
 * (version, time, publisher) and the laws of the user's country, which it holds too (a real
 * service locates the caller).</li>
 * <li>POST /gdpr/agreement {version, publisher, country}: the project owner publishes a new
 * agreement or the user moves; answers what is held now.</li>
 * <li>POST /gdpr/event?action=&amp;appId=&amp;...: a GDPR event (open, accept); kept in the
 * requests.</li>
 * <li>POST /coppa/{appId}/email {email, lang}: sends the parent a confirmation mail; answers its
 * token. POST /coppa/{appId}/check {token:[..]}: each token's state: proceeded once the parent
 * confirmed, valid while issued here less than a day ago. GET /coppa/confirm?token=: the link of
 * the parent's mail. Both COPPA calls need the app's Authorization header ("MRGS appId:...").</li>
 * <li>POST /agegate/events {appId, events}: the age gate's events, with the same header.</li>
 * </ul>
 */
final class PrivacyBackend implements BackendServer.Area {

    private static final List<String> GDPR_COUNTRIES = Arrays.asList("AT", "BE", "BG", "CY", "CZ", "DE", "DK",
            "EE", "ES", "FI", "FR", "GB", "GR", "HR", "HU", "IE", "IS", "IT", "LI", "LT", "LU", "LV", "MT", "NL",
            "NO", "PL", "PT", "RO", "SE", "SI", "SK");
    private static final long TOKEN_LIFETIME_MS = TimeUnit.DAYS.toMillis(1);

    private final Map<String, JSONObject> emails = new ConcurrentHashMap<>();
    private int agreementVersion = 1;
    private long agreementTime = System.currentTimeMillis() / 1000;
    private String publisher = "Stand-in Publisher";
    private String country = "US";

    @Override
    public boolean handle(HttpExchange exchange, BackendServer.Received request) throws IOException, JSONException {
        String path = request.path;
        JSONObject answer;
        if (path.equals("/gdpr/compliance")) {
            answer = compliance(new JSONObject(request.body));
        } else if (path.equals("/gdpr/agreement")) {
            answer = publish(new JSONObject(request.body));
        } else if (path.equals("/gdpr/event")) {
            String query = String.valueOf(request.query);
            if (!query.contains("action=") || !query.contains("appId=")) {
                BackendServer.respond(exchange, 400, "{\"error\":\"action and appId are required\"}");
                return true;
            }
            System.out.println("[backend] GDPR event: " + query);
            answer = new JSONObject().put("status", "ok");
        } else if (path.equals("/coppa/confirm")) {
            String token = String.valueOf(request.query).replace("token=", "");
            JSONObject email = emails.get(token);
            if (email == null) {
                BackendServer.respond(exchange, 404, "{\"error\":\"unknown token\"}");
                return true;
            }
            email.put("confirmed", true);
            answer = new JSONObject().put("confirmed", token);
        } else if (path.startsWith("/coppa/") || path.equals("/agegate/events")) {
            String appId = path.startsWith("/coppa/") ? path.split("/")[2] : new JSONObject(request.body).optString("appId");
            String authorization = String.valueOf(request.header("Authorization"));
            if (!authorization.startsWith("MRGS " + appId + ":")) {
                BackendServer.respond(exchange, 401, "{\"error\":\"not authorised\"}");
                return true;
            }
            JSONObject body = new JSONObject(request.body);
            if (path.endsWith("/email")) {
                answer = createEmail(body);
            } else if (path.endsWith("/check")) {
                answer = checkEmails(body.getJSONArray("token"));
            } else if (path.equals("/agegate/events")) {
                System.out.println("[backend] age gate events: " + body.getJSONArray("events"));
                answer = new JSONObject().put("received", body.getJSONArray("events").length());
            } else {
                return false;
            }
        } else {
            return false;
        }
        BackendServer.respond(exchange, 200, answer.toString());
        return true;
    }

    private synchronized JSONObject compliance(JSONObject request) throws JSONException {
        String projectId = request.getString("projectId");
        if (projectId.isEmpty()) {
            throw new IllegalArgumentException("projectId is empty");
        }
        return new JSONObject().put("response", new JSONObject()
                .put("projectId", projectId)
                .put("gdprHash", request.optString("gdprHash"))
                .put("agreementVersion", agreementVersion)
                .put("agreementTime", agreementTime)
                .put("publisher", publisher)
                .put("publisherAgreementVersion", agreementVersion)
                .put("country", country)
                .put("isUnderGDPR", GDPR_COUNTRIES.contains(country))
                .put("isUnderPIPA", country.equals("KR"))
                .put("isUnderCOPPA", country.equals("US"))
                .put("isUnderBrazilLGPD", country.equals("BR"))
                .put("serverTime", System.currentTimeMillis() / 1000));
    }

    private synchronized JSONObject publish(JSONObject request) throws JSONException {
        if (request.has("version") && request.getInt("version") != agreementVersion) {
            agreementVersion = request.getInt("version");
            agreementTime = System.currentTimeMillis() / 1000;
        }
        publisher = request.optString("publisher", publisher);
        country = request.optString("country", country);
        return new JSONObject().put("version", agreementVersion).put("publisher", publisher).put("country", country);
    }

    private JSONObject createEmail(JSONObject request) throws JSONException {
        String email = request.getString("email");
        if (!email.matches("\\S+@\\S+\\.\\S+")) {
            throw new IllegalArgumentException("not an e-mail address: " + email);
        }
        String token = UUID.randomUUID().toString();
        emails.put(token, new JSONObject().put("email", email).put("lang", request.optString("lang"))
                .put("created", System.currentTimeMillis()).put("confirmed", false));
        System.out.println("[backend] COPPA mail to " + email + ", confirmation link: /coppa/confirm?token=" + token);
        return new JSONObject().put("response", new JSONObject().put("email", email).put("token", token));
    }

    private JSONObject checkEmails(JSONArray tokens) throws JSONException {
        JSONArray states = new JSONArray();
        for (int i = 0; i < tokens.length(); i++) {
            String token = tokens.getString(i);
            JSONObject email = emails.get(token);
            boolean valid = email != null && System.currentTimeMillis() - email.getLong("created") < TOKEN_LIFETIME_MS;
            states.put(new JSONObject().put("token", token)
                    .put("proceeded", valid && email.getBoolean("confirmed"))
                    .put("valid", valid));
        }
        return new JSONObject().put("response", states);
    }
}
