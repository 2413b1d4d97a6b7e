package games.my.mrgs.internal.api;

import games.my.mrgs.MRGSLog;

import java.io.IOException;

/**
 * Logs each request and its outcome.
 */
public class HttpLoggingInterceptor implements Interceptor {
    @Override
    public HttpResponse intercept(Chain chain) throws IOException {
        HttpRequest request = chain.request();
        MRGSLog.d("HTTP --> " + request);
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
