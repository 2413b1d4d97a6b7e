/*
 * Logs each request through MRGSLog before handing it on down the chain, then logs its status or
 * its failure afterwards. The exception is rethrown unchanged, so the steps before this one still
 * see it.
 */
package games.my.mrgs.internal.api;

import games.my.mrgs.MRGSLog;

import java.io.IOException;

/**
 * Logs each request (and where the back-end setting sends it) and its outcome.
 */
public class HttpLoggingInterceptor implements Interceptor {
    @Override
    public HttpResponse intercept(Chain chain) throws IOException {
        HttpRequest request = chain.request();
        // Computed only for the log line, since the transport routes the request itself; a host
        // with no back-end mapping gives back the same URL, so no "sent to" part is logged.
        java.net.URL target = ApiUtils.route(request.getUrl());
        MRGSLog.d("HTTP --> " + request + (target.equals(request.getUrl()) ? "" : " (sent to " + target + ")"));
        try {
            HttpResponse response = chain.proceed(request);
            MRGSLog.d("HTTP <-- " + response.code() + " " + response.message() + " " + request);
            return response;
        } catch (IOException e) {
            MRGSLog.d("HTTP <-- failed " + request + ": " + e);
            throw e;
        }
    }
}
