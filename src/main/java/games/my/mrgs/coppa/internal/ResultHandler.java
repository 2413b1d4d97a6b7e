/*
 * Carries COPPA show outcomes across a ResultReceiver. The static senders pack either a Reason
 * ordinal with RESULT_OK or a parcelable MRGSError with RESULT_CANCELED. onReceiveResult runs on
 * the main looper's handler, unpacks the bundle and fans it out to every listener in the list. The
 * list is held by reference, so later changes to it change who is notified.
 */
package games.my.mrgs.coppa.internal;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.util.Log;

import games.my.mrgs.MRGSError;
import games.my.mrgs.coppa.MRGSCOPPA;
import games.my.mrgs.coppa.MRGSCOPPAShowResult;

import java.util.List;

public class ResultHandler extends ResultReceiver {

    private final List<MRGSCOPPA.OnShowResultListener> listeners;

    public ResultHandler(List<MRGSCOPPA.OnShowResultListener> listeners) {
        super(new Handler(Looper.getMainLooper()));
        this.listeners = listeners;
    }

    public static void sendResult(ResultReceiver receiver,
                                  MRGSCOPPAShowResult.Reason reason) {
        // A null receiver makes the call a silent no-op.
        if (receiver != null) {
            Bundle data = new Bundle();
            // Only the ordinal travels, so sender and receiver rely on the same Reason constant
            // order.
            data.putInt("result", reason.ordinal());
            receiver.send(Activity.RESULT_OK, data);
        }
    }

    public static void sendError(ResultReceiver receiver,
                                 MRGSError error) {
        if (receiver != null) {
            Bundle data = new Bundle();
            data.putParcelable("error", error);
            receiver.send(Activity.RESULT_CANCELED, data);
        }
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle data) {
        // resultCode is never consulted; the presence of the "error" key alone decides which
        // branch runs.
        if (data == null) {
            Log.e("COPPA", "onReceiveResult data is null");
            return;
        }

        if (data.containsKey("error")) {
            MRGSError error = data.getParcelable("error");
            notifyError(error);
        } else {
            // A bundle without a "result" entry maps to UNKNOWN.
            int resultOrdinal = data.getInt("result", MRGSCOPPAShowResult.Reason.UNKNOWN.ordinal());
            MRGSCOPPAShowResult.Reason reason =
                    MRGSCOPPAShowResult.Reason.values()[resultOrdinal];
            notifyResult(reason);
        }
    }

    private void notifyError(MRGSError error) {
        Log.d("MRGSCOPPA", "NotifyError " + error);
        for (MRGSCOPPA.OnShowResultListener listener : listeners) {
            listener.onShowFailed(error);
        }
    }

    private void notifyResult(MRGSCOPPAShowResult.Reason reason) {
        Log.d("MRGSCOPPA", "NotifyResult " + reason.description);
        for (MRGSCOPPA.OnShowResultListener listener : listeners) {
            // Each listener receives its own COPPAShowResult instance.
            listener.onShowFinished(new COPPAShowResult(reason));
        }
    }
}
