/*
 * Receives the outcome of Call.enqueue on the background thread that sent it.
 */
package games.my.mrgs.internal.api;

import java.io.IOException;

public interface Callback {
    void onFailure(Call call, IOException e);

    void onResponse(Call call, HttpResponse response);
}
