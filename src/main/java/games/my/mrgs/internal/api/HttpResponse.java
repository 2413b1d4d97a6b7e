/*
 * Response value built by RestClient's transport or by an interceptor, which can copy it with
 * newBuilder() and change any field. For transport-built responses, the request field holds the
 * request as the transport received it, after interceptors changed it but before back-end routing.
 */
package games.my.mrgs.internal.api;

/**
 * The answer to an HttpRequest. Code 0 means no HTTP status came back. The "dirty" times are the
 * wall-clock start and end of the exchange, retries included when RetryRequestInterceptorV2 sets
 * them.
 */
public final class HttpResponse {
    private final HttpRequest request;
    private final int code;
    private final String message;
    private final String body;
    private final long startTimeDirty;
    private final long endTimeDirty;

    private HttpResponse(Builder builder) {
        this.request = builder.request;
        this.code = builder.code;
        this.message = builder.message;
        this.body = builder.body;
        this.startTimeDirty = builder.startTimeDirty;
        this.endTimeDirty = builder.endTimeDirty;
    }

    public HttpRequest request() {
        return request;
    }

    public int code() {
        return code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Only 2xx counts: code 0 (no status), redirects and error codes all give false.
     */
    public boolean isSuccessful() {
        return code >= 200 && code < 300;
    }

    public String message() {
        return message;
    }

    public String body() {
        return body;
    }

    public long getStartTimeDirty() {
        return startTimeDirty;
    }

    public long getEndTimeDirty() {
        return endTimeDirty;
    }

    /**
     * Copies every field, so an interceptor can change one, such as the dirty times across
     * retries, and keep the rest.
     */
    public Builder newBuilder() {
        return new Builder()
                .request(request)
                .code(code)
                .message(message)
                .body(body)
                .startTimeDirty(startTimeDirty)
                .endTimeDirty(endTimeDirty);
    }

    /**
     * Fields left unset stay at 0 or null; an unset code reads as 0, the "no status" value.
     */
    public static final class Builder {
        private HttpRequest request;
        private int code;
        private String message;
        private String body;
        private long startTimeDirty;
        private long endTimeDirty;

        public Builder request(HttpRequest request) {
            this.request = request;
            return this;
        }

        public Builder code(int code) {
            this.code = code;
            return this;
        }

        public Builder message(String message) {
            this.message = message;
            return this;
        }

        public Builder body(String body) {
            this.body = body;
            return this;
        }

        public Builder startTimeDirty(long startTimeDirty) {
            this.startTimeDirty = startTimeDirty;
            return this;
        }

        public Builder endTimeDirty(long endTimeDirty) {
            this.endTimeDirty = endTimeDirty;
            return this;
        }

        public HttpResponse build() {
            return new HttpResponse(this);
        }
    }
}
