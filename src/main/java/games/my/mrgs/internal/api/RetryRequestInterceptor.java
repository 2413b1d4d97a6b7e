package games.my.mrgs.internal.api;

import java.io.IOException;

/**
 * The retry interceptor with the default policy (5xx and non-timeout exceptions, exponential
 * delay); it hands each call to RetryRequestInterceptorV2.
 */
public class RetryRequestInterceptor implements Interceptor {
    private final Interceptor delegate = new RetryRequestInterceptorV2();

    @Override
    public HttpResponse intercept(Chain chain) throws IOException {
        return delegate.intercept(chain);
    }
}
