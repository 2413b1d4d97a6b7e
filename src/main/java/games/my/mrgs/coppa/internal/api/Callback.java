/*
 * Generic pair of callbacks for a typed result or a failure Exception.
 */
package games.my.mrgs.coppa.internal.api;

public interface Callback<T> {
    void onSuccess(T data);

    void onFailure(Exception exception);
}
