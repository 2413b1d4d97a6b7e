package games.my.mrgs.internal.api;

import java.io.IOException;

public interface Call {
    /**
     * Sends the request on the calling thread.
     */
    HttpResponse execute() throws IOException;

    /**
     * Sends the request in the background; the callback runs on that background thread.
     */
    void enqueue(Callback callback);
}
