/*
 * Every method here is abstract, so all behavior comes from the GDPR instance that getInstance
 * creates lazily and then keeps for the life of the process. Callers reach the agreement flow only
 * through that single instance. Results arrive through the delegate, the show listener, or
 * callback arguments, never as return values of the show calls.
 */
package games.my.mrgs.gdpr;

import android.app.Activity;
import android.content.Context;

import games.my.mrgs.MRGSError;
import games.my.mrgs.gdpr.internal.GDPR;
import games.my.mrgs.utils.optional.BiConsumer;

import java.util.List;

/**
 * The GDPR agreement: whether it must be shown, the dialog, the state of the user's acceptance.
 */
public abstract class MRGSGDPR {

    /**
     * volatile is required for the double-checked locking in getInstance, so another thread never
     * sees a partly constructed object.
     */
    private static volatile MRGSGDPR instance;

    public static MRGSGDPR getInstance() {
        // Copying the field into a local means the common path, where the instance already exists,
        // does a single volatile read.
        MRGSGDPR localInstance = instance;
        if (localInstance == null) {
            synchronized (MRGSGDPR.class) {
                // The field is checked again under the lock, so two threads that both saw null
                // create only one GDPR.
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new GDPR();
                }
            }
        }
        return localInstance;
    }

    /** The old listener of the agreement dialog's outcome. */
    public interface MRGSGDPRDelegate {
        /**
         * withAdvertising tells the listener whether the acceptance included advertising.
         */
        void userHasAcceptedGDPR(boolean withAdvertising);

        void errorShowingAgreement(MRGSError error);
    }

    /** The outcome of every show call. */
    public interface OnShowListener {
        void onAgreementAccepted(MRGSGDRPShowResult result);

        void onAgreementError(MRGSError error);
    }

    public interface MRGSGDPRAsyncStatus {
        void onAsyncStatus(boolean status);
    }

    public abstract void setup(Context context, String projectId, String projectSecret);

    public abstract void setPublisherUpdateFile(String publisherUpdateFile);

    public abstract void onlyEU(boolean onlyEU);

    public abstract void setDelegate(MRGSGDPRDelegate delegate);

    public abstract void setOnShowListener(OnShowListener listener);

    public abstract void setBackgroundColor(int red, int green, int blue);

    public abstract void setBackgroundColor(float red, float green, float blue);

    public abstract void setBackgroundColor(float red, float green, float blue, float alpha);

    public abstract void setUseWebViewForExternalLinks(boolean useWebView);

    public abstract void withAdvertising(boolean enable);

    public abstract void enableAutomaticCOPPAFlow(String appId, String appSecret);

    public abstract int getAgreementTime(Context context);

    public abstract int getAgreedVersion(Context context);

    public abstract MRGSGDPRAcceptedAgreement getAcceptedAgreement(Context context);

    public abstract void setLocalizationLanguage(String language);

    public abstract List<String> getSupportedLocalizations(Context context);

    public abstract List<MRGSGDPRLocalization> getLocalizations(Context context);

    public abstract void openLinkInWebView(Context context, String title, String url);

    /**
     * Returns nothing; the answer arrives later through status.
     */
    public abstract void checkIfUserGetsUnderGDPR(Activity activity, String projectId, MRGSGDPRAsyncStatus status);

    /**
     * Like checkIfUserGetsUnderGDPR, the result comes back through status, not as a return value.
     */
    public abstract void shouldShowGDPR(Activity activity, String appId, boolean onlyEU, MRGSGDPRAsyncStatus status);

    /**
     * The callback receives a show reason together with an agreement.
     */
    public abstract void shouldShowAgreement(Activity activity, BiConsumer<MRGSGDPRShowReason, MRGSGDPRAgreement> callback);

    public abstract void showDefaultAgreementAtActivity(Activity activity, String appId);

    public abstract void showAgreementAtActivity(Activity activity, String appId, String filePath);

    public abstract void showAgreement(Activity activity);

    public abstract void showAgreement(Activity activity, MRGSGDPRShowParams params);

    /**
     * These overloads report through the callback's result and error arguments, not through
     * OnShowListener's two separate methods.
     */
    public abstract void showAgreement(Activity activity, BiConsumer<MRGSGDRPShowResult, MRGSError> callback);

    public abstract void showAgreement(Activity activity, MRGSGDPRShowParams params, BiConsumer<MRGSGDRPShowResult, MRGSError> callback);

    public abstract void setUserHasAcceptedAgreement(Context context, boolean accepted, boolean isCurrent, String appId);

    public abstract void onAgreementAccepted(Context context, boolean withAdvertising);

    public abstract boolean shouldShowCCPAButton(Activity activity);

    public abstract int getCurrentCCPAUserPreference(Activity activity);

    public abstract void setUserChangedCCPAPreferences(Activity activity, int ccpaUserPreference);

    /**
     * Takes a Context, like the other methods that read stored acceptance state.
     */
    public abstract void resetModule(Context context);
}
