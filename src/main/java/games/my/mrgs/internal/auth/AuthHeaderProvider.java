/*
 * Interceptor that signs each pass through the chain: it derives a copy of the incoming request
 * with an Authorization header from AuthCenterImpl and hands that copy on.
 */
package games.my.mrgs.internal.auth;

import games.my.mrgs.internal.api.HttpResponse;
import games.my.mrgs.internal.api.Interceptor;

import java.io.IOException;

/** Adds the app's Authorization header to each request of a RestClient. */
public final class AuthHeaderProvider implements Interceptor {

    private final AuthCenterImpl authCenter;

    public AuthHeaderProvider(AuthCenterImpl authCenter) {
        this.authCenter = authCenter;
    }

    @Override
    public HttpResponse intercept(Chain chain) throws IOException {
        // Built on each pass, so the signature's time is current for every attempt; the incoming
        // request itself keeps only its own headers.
        return chain.proceed(chain.request().newBuilder()
                .addHeader("Authorization", authCenter.getAuthorization())
                .build());
    }
}
