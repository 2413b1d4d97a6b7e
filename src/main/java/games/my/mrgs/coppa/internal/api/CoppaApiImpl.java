/*
 * Implements the COPPA e-mail calls as blocking JSON POSTs through a lazily built RestClient. Each
 * call builds a JSON body, sets a 10-second request timeout and posts to a URL that MRGSHost
 * builds from the app id. It executes on the calling thread and reports through the Callback: the
 * "response" member on success, or an Exception wrapping whatever failed. The client is built
 * once, on first use, from the app id and secret providers, and both calls share it.
 */
package games.my.mrgs.coppa.internal.api;

import games.my.mrgs.internal.MRGSHost;
import games.my.mrgs.internal.api.HostSwapInterceptor;
import games.my.mrgs.internal.api.HttpRequest;
import games.my.mrgs.internal.api.HttpResponse;
import games.my.mrgs.internal.api.HttpTimeout;
import games.my.mrgs.internal.api.MediaType;
import games.my.mrgs.internal.api.RestClient;
import games.my.mrgs.internal.api.RetryRequestInterceptor;
import games.my.mrgs.internal.auth.AuthCenterImpl;
import games.my.mrgs.internal.auth.AuthHeaderProvider;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.optional.Provider;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CoppaApiImpl implements CoppaApi {

    /**
     * Request timeout in milliseconds; 10000 ms is ten seconds.
     */
    static private long TIMEOUT_10_SECONDS = 10000;

    private final Provider appIdProvider;
    private final Provider appSecretProvider;
    private final MRGSHost host;

    /**
     * Marked volatile so that a client published by one thread is seen fully built by other
     * threads in the double-checked lazy init below.
     */
    private volatile RestClient restClient;

    public CoppaApiImpl(
            Provider appIdProvider,
            Provider appSecretProvider,
            MRGSHost host
    ) {
        this.appIdProvider = appIdProvider;
        this.appSecretProvider = appSecretProvider;
        this.host = host;
    }

    /**
     * The unsynchronized read skips the lock once the client is set, and the second check under
     * the lock stops two threads from both building one. If createRestClient throws, the field
     * stays null and the next call tries again.
     */
    private RestClient getRestClient() {
        if (restClient == null) {
            synchronized (this) {
                if (restClient == null) {
                    restClient = createRestClient();
                }
            }
        }
        return restClient;
    }

    /**
     * Reads both providers at build time and throws IllegalArgumentException when either value is
     * null or empty. Inside the API methods this surfaces through callback.onFailure.
     */
    private RestClient createRestClient() {
        String appId = (String) appIdProvider.get();
        if (MRGSStringUtils.isEmpty(appId)) {
            throw new IllegalArgumentException("App id cannot be null or empty");
        }

        String appSecret = (String) appSecretProvider.get();
        if (MRGSStringUtils.isEmpty(appSecret)) {
            throw new IllegalArgumentException("App secret cannot be null or empty");
        }

        AuthCenterImpl authCenter =
                new AuthCenterImpl(appId, appSecret, host);

        // Interceptors are added in this order: retry, host swap, then the auth header from an
        // AuthCenterImpl built on the same id, secret and host.
        return new RestClient.Builder()
                .addInterceptor(new RetryRequestInterceptor())
                .addInterceptor(new HostSwapInterceptor())
                .addInterceptor(new AuthHeaderProvider(authCenter))
                .build();
    }

    @Override
    public void createEmail(String email, String lang, Callback callback) {
        try {
            JSONObject json = new JSONObject();
            json.put("email", email);
            json.put("lang", lang);

            HttpTimeout.Configuration timeoutConfig = new HttpTimeout.Configuration();
            timeoutConfig.setRequestTimeout(TIMEOUT_10_SECONDS);

            HttpRequest request = new HttpRequest.Builder()
                    .url(host.createEmail((String) appIdProvider.get()))
                    .post(HttpRequest.Body.create(MediaType.APPLICATION_JSON, json.toString()))
                    .timeoutConfiguration(timeoutConfig.build())
                    .build();

            final HttpResponse resp = getRestClient()
                    .newCall(request)
                    .execute();

            // A non-successful status, an empty body, a missing "response" key or a non-object
            // value all end in an exception, which the catch below routes to onFailure.
            if (resp.isSuccessful()) {
                String body = resp.body();
                if (!MRGSStringUtils.isEmpty(body)) {
                    json = new JSONObject(body);
                    if (json.has("response")) {
                        JSONObject response = json.getJSONObject("response");
                        callback.onSuccess(response);
                    } else {
                        throw new IllegalArgumentException("Response is null");
                    }
                } else {
                    throw new IllegalArgumentException("Http body is empty");
                }
            } else {
                int code = resp.code();
                String message = resp.message();
                throw new IllegalArgumentException("Http request failed, code: " + code + " message: " + message);
            }
        } catch (Throwable e) {
            // Catching Throwable also catches anything thrown from callback.onSuccess, in which
            // case onFailure runs after onSuccess.
            callback.onFailure(new Exception(e.getMessage(), e));
        }
    }

    @Override
    public void checkEmail(List<String> tokens, Callback callback) {
        try {
            JSONObject json = new JSONObject();

            JSONArray tokensArray = new JSONArray();
            for (String token : tokens) {
                tokensArray.put(token);
            }
            json.putOpt("token", tokensArray);

            HttpTimeout.Configuration timeoutConfig = new HttpTimeout.Configuration();
            timeoutConfig.setRequestTimeout(TIMEOUT_10_SECONDS);

            HttpRequest request = new HttpRequest.Builder()
                    .url(host.checkEmail((String) appIdProvider.get()))
                    .post(HttpRequest.Body.create(MediaType.APPLICATION_JSON, json.toString()))
                    .timeoutConfiguration(timeoutConfig.build())
                    .build();

            final HttpResponse resp = getRestClient()
                    .newCall(request)
                    .execute();

            if (resp.isSuccessful()) {
                String body = resp.body();
                if (!MRGSStringUtils.isEmpty(body)) {
                    json = new JSONObject(body);
                    if (json.has("response")) {
                        JSONArray response = json.getJSONArray("response");
                        callback.onSuccess(response);
                    } else {
                        throw new IllegalArgumentException("Response is null");
                    }
                } else {
                    throw new IllegalArgumentException("Http body is empty");
                }
            } else {
                int code = resp.code();
                String message = resp.message();
                throw new IllegalArgumentException("Http request failed, code: " + code + " message: " + message);
            }
        } catch (Throwable e) {
            // As in createEmail, an exception thrown by callback.onSuccess is also caught here and
            // reported through onFailure.
            callback.onFailure(new Exception(e.getMessage(), e));
        }
    }
}
