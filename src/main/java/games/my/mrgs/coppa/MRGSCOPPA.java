package games.my.mrgs.coppa;

import android.app.Activity;
import android.content.Context;

import games.my.mrgs.MRGSError;
import games.my.mrgs.coppa.internal.CoppaIml;

/**
 * COPPA: asks a young user's age and, under age, a parent's confirmation by e-mail, before the
 * GDPR agreement.
 */
public abstract class MRGSCOPPA {

    protected static final String TAG = "MRGSCOPPA";

    private static volatile MRGSCOPPA instance;

    public static MRGSCOPPA getInstance() {
        MRGSCOPPA localInstance = instance;
        if (localInstance == null) {
            synchronized (MRGSCOPPA.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new CoppaIml();
                }
            }
        }
        return localInstance;
    }

    /** The outcome of every COPPA flow. */
    public interface OnShowResultListener {
        void onShowFinished(MRGSCOPPAShowResult result);

        void onShowFailed(MRGSError error);
    }

    /** The outcome of one COPPA flow: a result or an error. */
    public interface OnShowResultCallback {
        void onResult(MRGSCOPPAShowResult result, MRGSError error);
    }

    public abstract void setUp(String appId, String appSecret);

    public abstract void setOnShowResultListener(OnShowResultListener listener);

    /** The pages the flow shows and whether an under-age user is stopped; change them before a show. */
    public abstract MRGSCOPPAParameters getParameters();

    public abstract void showCoppaFlowIfNeed(Activity activity);

    public abstract void showCoppaFlowIfNeed(Activity activity, OnShowResultCallback callback);

    public abstract MRGSCOPPAUserUnderage isUnderage(Context context);
}
