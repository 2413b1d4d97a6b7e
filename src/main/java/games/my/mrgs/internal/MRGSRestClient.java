/*
 * Runs a single HTTP call and keeps its outcome in fields for the getters. Callers first add
 * params and headers, and may set timeouts and an output stream. Execute then builds the URL,
 * sends the request, and records the status code, status message and body. A
 * SocketTimeoutException is only flagged for isTimeout(); any other I/O failure is recorded,
 * passed to the HostProvider when there is one, and rethrown.
 */
package games.my.mrgs.internal;

import games.my.mrgs.internal.api.ApiUtils;
import games.my.mrgs.internal.api.HostProvider;
import games.my.mrgs.utils.MRGSStreamUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A one-shot HTTP request over HttpURLConnection. GET sends the params in the query, POST as a
 * form body. The answer goes into getResponse(), or into the output stream when one is set. With
 * a HostProvider, a transport failure is reported to it.
 */
public class MRGSRestClient {

    public enum RequestMethod {
        GET, POST, DELETE
    }

    private final String url;
    private final HostProvider hostProvider;
    /**
     * Pairs stay in call order; a repeated name is sent again, not replaced.
     */
    private final List<String[]> params = new ArrayList<>();
    private final List<String[]> headers = new ArrayList<>();
    /**
     * Both values are in milliseconds and go to setConnectTimeout and setReadTimeout.
     */
    private int connectionTimeout = 15000;
    private int socketTimeout = 15000;
    /**
     * When set, the body is copied here and getResponse() stays null. Execute does not close this
     * stream.
     */
    private OutputStream outputStream;

    private int responseCode;
    private String response;
    private String errorMessage;
    private boolean timeout;

    public MRGSRestClient(String url) {
        this(url, null);
    }

    public MRGSRestClient(String url, HostProvider hostProvider) {
        this.url = url;
        this.hostProvider = hostProvider;
    }

    public void AddParam(String name, String value) {
        params.add(new String[]{name, value});
    }

    public void AddHeader(String name, String value) {
        headers.add(new String[]{name, value});
    }

    public void setConnectionTimeout(int timeoutMs) {
        this.connectionTimeout = timeoutMs;
    }

    public void setSocketTimeout(int timeoutMs) {
        this.socketTimeout = timeoutMs;
    }

    public void setOutputStream(OutputStream outputStream) {
        this.outputStream = outputStream;
    }

    public void Execute(RequestMethod method) throws IOException {
        String query = encodeParams();
        String target = method == RequestMethod.GET && !query.isEmpty() ? url + (url.contains("?") ? "&" : "?") + query : url;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) ApiUtils.route(new URL(target)).openConnection();
            connection.setConnectTimeout(connectionTimeout);
            connection.setReadTimeout(socketTimeout);
            connection.setRequestMethod(method.name());
            for (String[] header : headers) {
                connection.addRequestProperty(header[0], header[1]);
            }
            // POST sends the same encoded string as a form body, in UTF-8 bytes.
            if (method == RequestMethod.POST) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(query.getBytes(StandardCharsets.UTF_8));
                }
            }
            responseCode = connection.getResponseCode();
            errorMessage = connection.getResponseMessage();
            // Statuses of 400 and above are read from the error stream, which can be null when
            // there is no body, so the null check below is needed.
            InputStream in = responseCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
            OutputStream out = outputStream != null ? outputStream : new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream input = in) {
                    MRGSStreamUtils.copy(input, out);
                }
            }
            response = outputStream != null ? null : ((ByteArrayOutputStream) out).toString("UTF-8");
        } catch (SocketTimeoutException e) {
            // This clause must stay before the IOException one, because SocketTimeoutException is
            // an IOException. A timeout is flagged only: it is not rethrown and not reported to
            // the HostProvider.
            timeout = true;
            errorMessage = e.getMessage();
        } catch (IOException e) {
            errorMessage = e.getMessage();
            // The provider gets the base url, without the query.
            if (hostProvider != null) {
                hostProvider.onHandle(url, e);
            }
            throw e;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Encodes each name and value in UTF-8 and joins the pairs with "&". For example, ("a b",
     * "x&y") gives "a+b=x%26y"; with no params the result is an empty string.
     */
    private String encodeParams() throws IOException {
        StringBuilder result = new StringBuilder();
        for (String[] param : params) {
            if (result.length() > 0) {
                result.append('&');
            }
            result.append(URLEncoder.encode(param[0], "UTF-8")).append('=').append(URLEncoder.encode(param[1], "UTF-8"));
        }
        return result.toString();
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getResponse() {
        return response;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public boolean isTimeout() {
        return timeout;
    }
}
