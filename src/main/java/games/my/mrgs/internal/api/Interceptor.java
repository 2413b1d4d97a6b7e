package games.my.mrgs.internal.api;

import java.io.IOException;

/**
 * One step of a RestClient call: it may change the request, hand it on through the chain, and
 * change or replace the response.
 */
public interface Interceptor {
    HttpResponse intercept(Chain chain) throws IOException;

    interface Chain {
        HttpRequest request();

        HttpResponse proceed(HttpRequest request) throws IOException;
    }
}
