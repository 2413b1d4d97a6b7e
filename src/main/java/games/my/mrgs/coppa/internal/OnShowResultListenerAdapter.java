/*
 * Wraps an OnShowResultCallback as an OnShowResultListener. A finished flow arrives as (result,
 * null) and a failed one as (null, error), so the callback tells the two cases apart by which
 * argument is null.
 */
package games.my.mrgs.coppa.internal;

import games.my.mrgs.MRGSError;
import games.my.mrgs.coppa.MRGSCOPPA;
import games.my.mrgs.coppa.MRGSCOPPAShowResult;

/** Hands a flow's outcome to its callback. */
final class OnShowResultListenerAdapter implements MRGSCOPPA.OnShowResultListener {

    private final MRGSCOPPA.OnShowResultCallback callback;

    OnShowResultListenerAdapter(MRGSCOPPA.OnShowResultCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onShowFinished(MRGSCOPPAShowResult result) {
        callback.onResult(result, null);
    }

    @Override
    public void onShowFailed(MRGSError error) {
        callback.onResult(null, error);
    }
}
