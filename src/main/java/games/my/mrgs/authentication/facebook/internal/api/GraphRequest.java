/*
 * Base for Facebook Graph API calls: subclasses pass a token and an edge path, and this class
 * builds the URL, runs the request in the background and reports a JSON object body as an MRGSMap.
 * The constructor seeds the query with the access token and stores the encoded path segments.
 * createGraphPath joins the host picked by the token's game-login flag, the API version, the
 * segments and the query string. executeRequest yields an MRGSPair of body or MRGSError, which
 * execute turns into one callback.
 */
package games.my.mrgs.authentication.facebook.internal.api;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.authentication.facebook.internal.Token;
import games.my.mrgs.authentication.internal.AuthErrors;
import games.my.mrgs.internal.MRGSRestClient;
import games.my.mrgs.internal.utils.ThreadUtils;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSPair;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.optional.Optional;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;

public abstract class GraphRequest {

    /**
     * Both methods are invoked on the background thread that ran the request; subclasses decide
     * whether to move them elsewhere.
     */
    public interface RequestMapCallback {
        void onSuccess(@NonNull MRGSMap response);
        void onError(@NonNull MRGSError error);
    }

    protected final Token token;
    /**
     * Encoded path segments and encoded key/value MRGSPairs, kept in insertion order.
     */
    private final LinkedList pathComponents = new LinkedList();
    private final LinkedList params = new LinkedList();

    public GraphRequest(@NonNull Token token, @NonNull String path) {
        this.token = token;
        // Added first, so access_token always leads the query string.
        addParam("access_token", token.getAccessToken());
        addPath(path);
    }

    /**
     * Empty pieces from leading, trailing or doubled slashes are skipped, so "me/friends" and
     * "/me//friends/" both add me and friends. If encoding fails, the exception is logged and the
     * remaining segments are dropped.
     */
    protected void addPath(@NonNull String path) {
        try {
            // Each slash-separated segment is encoded as its own component.
            for (String segment : path.split("/")) {
                if (!segment.isEmpty()) {
                    pathComponents.add(URLEncoder.encode(segment, "UTF-8"));
                }
            }
        } catch (UnsupportedEncodingException ex) {
            MRGSLog.error(ex);
        }
    }

    /**
     * Key and value are encoded separately so '=' or '&' inside them cannot split the query. On an
     * encoding failure the pair is logged and left out.
     */
    protected void addParam(@NonNull String key, @NonNull String value) {
        try {
            String keyP = URLEncoder.encode(key, "UTF-8");
            String valueP = URLEncoder.encode(value, "UTF-8");

            MRGSPair pp = new MRGSPair(keyP, valueP);
            params.add(pp);
        } catch (UnsupportedEncodingException ex) {
            MRGSLog.error(ex);
        }
    }

    @NonNull
    private String createGraphPath() {
        ArrayList components = new ArrayList(pathComponents.size() + 1);
        // A game-login token targets the fb.gg Graph host; any other token targets the
        // facebook.com host.
        components.add(token.isGameLogin() ?  "https://graph.fb.gg" : "https://graph.facebook.com");
        components.add("v19.0");
        components.addAll(pathComponents);
        // Example: host, version, me and friends give host/version/me/friends, followed by
        // ?access_token=<token>.
        return MRGSStringUtils.join(components, "/") + joinParams();
    }

    @NonNull
    private String joinParams() {
        if (params.isEmpty()) {
            return "";
        }

        StringBuilder args = new StringBuilder("?");
        Iterator iterator = params.iterator();

        while(iterator.hasNext()) {
            MRGSPair param = (MRGSPair)iterator.next();
            // Locale.US keeps the formatting independent of the device locale, and '&' goes only
            // between pairs.
            args.append(String.format(Locale.US, "%s=%s", param.first, param.second));
            if (iterator.hasNext()) {
                args.append("&");
            }
        }
        return args.toString();
    }

    @NonNull
    private MRGSRestClient createRequest() {
        final MRGSRestClient client = new MRGSRestClient(createGraphPath());
        client.setConnectionTimeout(5000);
        client.setSocketTimeout(5000);
        return client;
    }

    public void execute(@NonNull RequestMapCallback callback, @NonNull MRGSRestClient.RequestMethod method) {
        ThreadUtils.invokeInBackground(() -> {
            MRGSPair response = executeRequest(method);
            if (response.second != null) {
                callback.onError((MRGSError)response.second);
            } else {
                // A successful body that does not parse to a map yields an error with code -1
                // instead of a success.
                Optional object = parseObjectResponse((String)response.first);
                if (object.isPresent()) {
                    callback.onSuccess((MRGSMap)object.get());
                } else {
                    callback.onError(new MRGSError(-1, "Can not decode response"));
                }
            }
        });
    }

    @NonNull
    private MRGSPair executeRequest(@NonNull MRGSRestClient.RequestMethod method) {
        if (MRGSDevice.getInstance().getReachability() <= 0) {
            return new MRGSPair(null, AuthErrors.noInternetConnection());
        } else {
            try {
                final MRGSRestClient client = createRequest();
                client.Execute(method);
                // isTimeout is consulted only when the code is not 200. Any other non-200 status
                // becomes an error carrying that code.
                if (client.getResponseCode() == 200) {
                    String response = client.getResponse();
                    if (!MRGSStringUtils.isEmpty(response)) {
                        // A 200 body whose JSON has an error key is reported as an error, not as
                        // data.
                        Optional error = tryParseAsError(response);
                        if (error.isPresent()) {
                            return new MRGSPair(null, (MRGSError)error.get());
                        } else {
                            return new MRGSPair(response, null);
                        }
                    } else {
                        return new MRGSPair(null, AuthErrors.apiError("Data is empty"));
                    }
                } else if (client.isTimeout()) {
                    return new MRGSPair(null, AuthErrors.timeoutError());
                } else {
                    return new MRGSPair(null, new MRGSError(client.getResponseCode(), "HTTP Response error."));
                }
            } catch (Throwable ex) {
                // Thrown failures, including those raised while checking the body, become API
                // errors with fallback text.
                String message = ex.getMessage();
                if (MRGSStringUtils.isEmpty(message)) {
                    message = "Unknown error.";
                }

                return new MRGSPair(null, AuthErrors.apiError(message));
            }
        }
    }

    @NonNull
    private Optional tryParseAsError(@NonNull String response) {
        final MRGSMap json = MRGSJson.mapWithString(response);
        return json != null && json.containsKey("error") ? Optional.of(AuthErrors.apiError((String)json.get("error"))) : Optional.empty();
    }

    @NonNull
    private Optional parseObjectResponse(@NonNull String response) {
        return Optional.ofNullable(MRGSJson.mapWithString(response));
    }
}
