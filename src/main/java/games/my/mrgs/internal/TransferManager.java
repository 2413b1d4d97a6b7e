package games.my.mrgs.internal;

import games.my.mrgs.internal.api.HostSwapInterceptor;
import games.my.mrgs.internal.api.HttpLoggingInterceptor;
import games.my.mrgs.internal.api.MRGServiceApi;
import games.my.mrgs.internal.api.RestClient;
import games.my.mrgs.internal.api.RetryRequestInterceptorV2;

import java.util.concurrent.TimeUnit;

/**
 * Holds the SDK's HTTP client and service API, both made at the SDK's start. The client retries
 * 5xx answers and moves requests to HostProvider's current host.
 */
public final class TransferManager {
    private static volatile RestClient client;
    private static volatile MRGServiceApi serviceApi;

    private TransferManager() {
    }

    /**
     * Called once from the SDK's start: makes the client and starts the batch sender.
     */
    public static synchronized void start(String appId) {
        if (client == null) {
            client = new RestClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(15, TimeUnit.SECONDS)
                    .requestTimeout(30, TimeUnit.SECONDS)
                    .addInterceptor(new RetryRequestInterceptorV2())
                    .addInterceptor(new HostSwapInterceptor())
                    .addInterceptor(new HttpLoggingInterceptor())
                    .build();
            serviceApi = new MRGServiceApi();
        }
        MRGSTransferManager.start(appId, client);
    }

    /**
     * Null before the SDK's start.
     */
    public static MRGServiceApi serviceApi() {
        return serviceApi;
    }

    public static RestClient getClient() {
        return client;
    }
}
