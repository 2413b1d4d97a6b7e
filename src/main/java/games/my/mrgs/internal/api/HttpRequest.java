/*
 * HTTP request value and its builder. A Builder gathers URL, method, body, headers and per-request
 * settings, and build() checks the URL and copies the header list. newBuilder() starts a fresh
 * builder from an existing request, so interceptors can hand on changed copies. RestClient's
 * transport reads every field, and toString gives the short form used in log lines.
 */
package games.my.mrgs.internal.api;

import games.my.mrgs.utils.MRGSPair;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * A request for RestClient: URL, method, headers, optional body, and the per-request retry and
 * timeout settings that override the client's own.
 */
public final class HttpRequest {
    private final URL url;
    private final String method;
    private final Body body;
    /**
     * Fallback content type: RestClient uses it only when the body carries no type of its own.
     */
    private final MediaType mediaType;
    private final List<MRGSPair<String, String>> headers;
    private final HttpRequestRetryConfiguration retryConfiguration;
    private final HttpTimeout timeout;
    /**
     * Read by RestClient: when an enqueued persistent call fails in transport, it is sent again
     * later instead of being reported at once.
     */
    private final boolean persistent;

    private HttpRequest(Builder builder) {
        this.url = builder.url;
        this.method = builder.method;
        this.body = builder.body;
        this.mediaType = builder.mediaType;
        // Copied so headers added to the builder after build() do not reach this request.
        this.headers = new ArrayList<>(builder.headers);
        this.retryConfiguration = builder.retryConfiguration;
        this.timeout = builder.timeout;
        this.persistent = builder.persistent;
    }

    public URL getUrl() {
        return url;
    }

    public URL url() {
        return url;
    }

    public String getMethod() {
        return method;
    }

    public Body getBody() {
        return body;
    }

    public MediaType getMediaType() {
        return mediaType;
    }

    /**
     * The request's own list: removing a header here removes it from this request and from any
     * builder made afterwards by newBuilder().
     */
    public List<MRGSPair<String, String>> getHeaders() {
        return headers;
    }

    public List<MRGSPair<String, String>> headers() {
        return headers;
    }

    public HttpRequestRetryConfiguration getRetryConfiguration() {
        return retryConfiguration;
    }

    public HttpTimeout getTimeout() {
        return timeout;
    }

    /**
     * Set for requests whose loss would lose data (purchase reports).
     */
    public boolean isPersistent() {
        return persistent;
    }

    /**
     * The builder gets its own list holding the same header pairs, so adding a header to it, as
     * AuthHeaderProvider does, leaves this request unchanged; body, settings and flag are shared
     * as they are.
     */
    public Builder newBuilder() {
        Builder builder = new Builder();
        builder.url = url;
        builder.method = method;
        builder.body = body;
        builder.mediaType = mediaType;
        builder.headers.addAll(headers);
        builder.retryConfiguration = retryConfiguration;
        builder.timeout = timeout;
        builder.persistent = persistent;
        return builder;
    }

    @Override
    public String toString() {
        // The method, a space, then the full URL; both log lines and the request-timeout message
        // use this form.
        return method + " " + url;
    }

    /**
     * Text payload with an optional type; RestClient writes the content as UTF-8 bytes and prefers
     * this type over the request's mediaType.
     */
    public static final class Body {
        private final MediaType type;
        private final String content;

        private Body(MediaType type, String content) {
            this.type = type;
            this.content = content;
        }

        public static Body create(MediaType type, String content) {
            return new Body(type, content);
        }

        public MediaType getType() {
            return type;
        }

        public String getContent() {
            return content;
        }
    }

    public static final class Builder {
        private URL url;
        /**
         * A new builder gives a GET with no body until post() is called.
         */
        private String method = "GET";
        private Body body;
        private MediaType mediaType;
        private final List<MRGSPair<String, String>> headers = new ArrayList<>();
        private HttpRequestRetryConfiguration retryConfiguration;
        private HttpTimeout timeout;
        private boolean persistent;

        /**
         * A malformed string becomes an IllegalArgumentException carrying the cause, so callers
         * need not catch the checked MalformedURLException.
         */
        public Builder url(String url) {
            try {
                this.url = new URL(url);
            } catch (MalformedURLException e) {
                throw new IllegalArgumentException("Invalid url: " + url, e);
            }
            return this;
        }

        public Builder get() {
            this.method = "GET";
            // Clears any body set by an earlier post(), because RestClient writes a body whenever
            // one is present, whatever the method.
            this.body = null;
            return this;
        }

        /**
         * A null body gives a POST with no output, since RestClient skips the body step when it is
         * null.
         */
        public Builder post(Body body) {
            this.method = "POST";
            this.body = body;
            return this;
        }

        public Builder mediaType(MediaType mediaType) {
            this.mediaType = mediaType;
            return this;
        }

        public Builder persistent(boolean persistent) {
            this.persistent = persistent;
            return this;
        }

        public Builder retryConfiguration(HttpRequestRetryConfiguration configuration) {
            this.retryConfiguration = configuration;
            return this;
        }

        public Builder timeoutConfiguration(HttpTimeout timeout) {
            this.timeout = timeout;
            return this;
        }

        /**
         * Headers keep their order and duplicates are allowed; each is sent with
         * addRequestProperty, so two entries of one name both go out.
         */
        public Builder addHeader(String name, String value) {
            headers.add(new MRGSPair<>(name, value));
            return this;
        }

        public HttpRequest build() {
            // The URL is the only required field; the method already defaults to GET.
            if (url == null) {
                throw new IllegalStateException("url == null");
            }
            return new HttpRequest(this);
        }
    }
}
