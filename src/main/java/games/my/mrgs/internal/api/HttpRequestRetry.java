package games.my.mrgs.internal.api;

/**
 * The types of the retry policy: the per-request configuration and the contexts handed to its
 * predicates and delay function.
 */
public final class HttpRequestRetry {
    private HttpRequestRetry() {
    }

    /**
     * A retry policy attached to one request; it overrides the interceptor's own.
     */
    public static class Configuration extends HttpRequestRetryConfiguration {
    }

    public static final class ShouldRetryContext {
        /** Retries made so far, 0 on the first attempt. */
        public final int retryCount;

        public ShouldRetryContext(int retryCount) {
            this.retryCount = retryCount;
        }
    }

    public static final class DelayContext {
        public final HttpRequest request;
        public final HttpResponse response;
        public final Throwable cause;

        public DelayContext(HttpRequest request, HttpResponse response, Throwable cause) {
            this.request = request;
            this.response = response;
            this.cause = cause;
        }
    }
}
