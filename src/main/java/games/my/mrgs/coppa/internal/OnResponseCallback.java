/*
 * Generic pair of callbacks reporting either a typed result or an MRGSError.
 */
package games.my.mrgs.coppa.internal;

import games.my.mrgs.MRGSError;

public interface OnResponseCallback<T> {

    void onSuccess(T data);

    void onFailure(MRGSError error);
}
