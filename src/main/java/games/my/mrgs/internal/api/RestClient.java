/*
 * Sends HttpRequests over HttpURLConnection. execute() builds a chain at index 0, and each
 * RealChain.proceed hands the next interceptor a chain one index further, until the last proceed
 * reaches transport(). enqueue runs the same path on a shared cached pool. One timer thread serves
 * both the request-timeout watchdogs and the delayed re-sends of persistent requests. Timeouts and
 * interceptors are copied when the client is built, so later builder changes do not reach a built
 * client.
 */
package games.my.mrgs.internal.api;

import games.my.mrgs.utils.MRGSPair;
import games.my.mrgs.utils.MRGSStreamUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * HTTP client over HttpURLConnection. A call runs the interceptors in the order they were added,
 * then the transport. The request's own HttpTimeout values, where set, override the client's.
 */
public final class RestClient {
    /**
     * A persistent request whose transport fails is sent again this many times, this far apart,
     * before its callback hears of the failure.
     */
    private static final int PERSISTENT_ATTEMPTS = 5;
    private static final long PERSISTENT_RETRY_DELAY_MS = TimeUnit.SECONDS.toMillis(30);

    /**
     * Static and daemon-threaded: all clients share these threads, and pending calls do not keep
     * the process alive.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(runnable -> daemon(runnable, "MRGService.RestClient"));
    /** Runs the request-timeout watchdogs and the delayed re-sends. */
    private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(runnable -> daemon(runnable, "MRGService.RestClient.timer"));

    private final long connectTimeoutMs;
    private final long readTimeoutMs;
    private final long requestTimeoutMs;
    private final List<Interceptor> interceptors;

    private RestClient(Builder builder) {
        this.connectTimeoutMs = builder.connectTimeoutMs;
        this.readTimeoutMs = builder.readTimeoutMs;
        this.requestTimeoutMs = builder.requestTimeoutMs;
        this.interceptors = Collections.unmodifiableList(new ArrayList<>(builder.interceptors));
    }

    public Call newCall(HttpRequest request) {
        return new RealCall(request);
    }

    private final class RealCall implements Call {
        private final HttpRequest request;

        RealCall(HttpRequest request) {
            this.request = request;
        }

        @Override
        public HttpResponse execute() throws IOException {
            return new RealChain(0, request).proceed(request);
        }

        @Override
        public void enqueue(Callback callback) {
            // Attempts are counted from 1; run() counts up toward PERSISTENT_ATTEMPTS.
            EXECUTOR.execute(() -> run(callback, 1));
        }

        private void run(Callback callback, int attempt) {
            HttpResponse response;
            try {
                response = execute();
            } catch (IOException e) {
                // Only an IOException of a persistent request is retried. Attempts 1 to 4 each
                // schedule the next one 30 s later on TIMER, which hands it back to EXECUTOR, so
                // the timer thread never runs an exchange. A failure on attempt 5 reaches
                // onFailure: five sends in all, with at least two minutes of waiting between them.
                if (request.isPersistent() && attempt < PERSISTENT_ATTEMPTS) {
                    TIMER.schedule(() -> EXECUTOR.execute(() -> run(callback, attempt + 1)), PERSISTENT_RETRY_DELAY_MS, TimeUnit.MILLISECONDS);
                } else {
                    callback.onFailure(this, e);
                }
                return;
            } catch (RuntimeException e) {
                // Runtime exceptions from interceptors or the transport are wrapped so callbacks
                // see only IOException, and they are never retried.
                callback.onFailure(this, new IOException(e));
                return;
            }
            // Any HTTP status arrives here, 4xx and 5xx included; only an exception counts as a
            // failure.
            callback.onResponse(this, response);
        }
    }

    private final class RealChain implements Interceptor.Chain {
        private final int index;
        private final HttpRequest request;

        RealChain(int index, HttpRequest request) {
            this.index = index;
            this.request = request;
        }

        @Override
        public HttpRequest request() {
            return request;
        }

        @Override
        public HttpResponse proceed(HttpRequest request) throws IOException {
            // Interceptor i reaches interceptor i+1 through proceed; once the index passes the
            // last one, the request, as changed by all of them, goes to the transport.
            if (index < interceptors.size()) {
                return interceptors.get(index).intercept(new RealChain(index + 1, request));
            }
            return transport(request);
        }
    }

    private HttpResponse transport(HttpRequest request) throws IOException {
        HttpTimeout timeout = request.getTimeout();
        // A per-request value wins only when it is above 0; a request HttpTimeout of 0, or no
        // HttpTimeout at all, keeps the client's value.
        long connectTimeout = pick(timeout == null ? 0 : timeout.getConnectTimeoutMillis(), connectTimeoutMs);
        long readTimeout = pick(timeout == null ? 0 : timeout.getReadTimeoutMillis(), readTimeoutMs);
        long requestTimeout = pick(timeout == null ? 0 : timeout.getRequestTimeoutMillis(), requestTimeoutMs);

        // Back-end routing happens here, after every interceptor, so interceptors and the response
        // still see the request's own URL.
        URL url = ApiUtils.route(request.getUrl());
        // Taken before connecting, so the start time includes connect time.
        long start = System.currentTimeMillis();
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // The whole exchange is bounded by the request timeout: the connection is closed under it.
        AtomicBoolean timedOut = new AtomicBoolean();
        // A request timeout of 0 or less schedules nothing, leaving only the connect and read
        // limits. The watchdog sets the flag before disconnecting so the catch below can tell its
        // IOException from others.
        ScheduledFuture<?> watchdog = requestTimeout <= 0 ? null : TIMER.schedule(() -> {
            timedOut.set(true);
            connection.disconnect();
        }, requestTimeout, TimeUnit.MILLISECONDS);
        try {
            connection.setConnectTimeout((int) connectTimeout);
            connection.setReadTimeout((int) readTimeout);
            connection.setRequestMethod(request.getMethod());
            connection.setUseCaches(false);
            for (MRGSPair<String, String> header : request.getHeaders()) {
                connection.addRequestProperty(header.first, header.second);
            }
            HttpRequest.Body body = request.getBody();
            if (body != null) {
                // The body's own type wins over the request's; with neither, no Content-Type
                // header is set.
                MediaType type = body.getType() != null ? body.getType() : request.getMediaType();
                if (type != null) {
                    connection.setRequestProperty("Content-Type", type.toString());
                }
                connection.setDoOutput(true);
                // Closing the stream finishes the upload before the response code is read.
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getContent().getBytes(StandardCharsets.UTF_8));
                }
            }
            // A response that is not valid HTTP gives -1, clamped to 0 below, which HttpResponse
            // treats as "no status".
            int code = connection.getResponseCode();
            // For 4xx and 5xx the body comes from the error stream, which is null when the server
            // sent none; the content then stays null.
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String content = in == null ? null : read(in);
            return new HttpResponse.Builder()
                    .request(request)
                    .code(Math.max(code, 0))
                    .message(connection.getResponseMessage())
                    .body(content)
                    .startTimeDirty(start)
                    .endTimeDirty(System.currentTimeMillis())
                    .build();
        } catch (IOException e) {
            // A watchdog disconnect surfaces as some IOException; it is replaced by a
            // SocketTimeoutException naming the limit, so callers see a timeout.
            if (timedOut.get()) {
                throw new SocketTimeoutException("Request timeout " + requestTimeout + " ms has expired: " + request);
            }
            throw e;
        } finally {
            // Stops a pending watchdog so it cannot fire after the exchange has ended; the
            // connection is then closed on success and failure alike.
            if (watchdog != null) {
                watchdog.cancel(false);
            }
            connection.disconnect();
        }
    }

    private static Thread daemon(Runnable runnable, String name) {
        Thread thread = new Thread(runnable, name);
        thread.setDaemon(true);
        return thread;
    }

    private static long pick(long requestValue, long clientValue) {
        // A request value of 0 or below means "not set".
        return requestValue > 0 ? requestValue : clientValue;
    }

    private static String read(InputStream in) throws IOException {
        // Closes the stream after reading it, also when reading fails.
        try (InputStream input = in) {
            return MRGSStreamUtils.streamToString(input);
        }
    }

    public static final class Builder {
        /**
         * Unset timeouts stay 0. For connect and read, HttpURLConnection takes 0 as no limit, and
         * a request timeout of 0 schedules no watchdog.
         */
        private long connectTimeoutMs;
        private long readTimeoutMs;
        private long requestTimeoutMs;
        private final List<Interceptor> interceptors = new ArrayList<>();

        public Builder connectTimeout(long timeout, TimeUnit unit) {
            this.connectTimeoutMs = unit.toMillis(timeout);
            return this;
        }

        public Builder readTimeout(long timeout, TimeUnit unit) {
            this.readTimeoutMs = unit.toMillis(timeout);
            return this;
        }

        public Builder requestTimeout(long timeout, TimeUnit unit) {
            this.requestTimeoutMs = unit.toMillis(timeout);
            return this;
        }

        /**
         * Interceptors run in the order they were added: the first one added sees the request
         * first and the response last.
         */
        public Builder addInterceptor(Interceptor interceptor) {
            interceptors.add(interceptor);
            return this;
        }

        public RestClient build() {
            return new RestClient(this);
        }
    }
}
