/*
 * Applies the CCPA choice to Firebase Analytics by setting the ALLOW_AD_PERSONALIZATION_SIGNALS
 * user property on the instance for the adapter's context. Both directions go through
 * setAdPersonalization, whose catch of Throwable turns any failure, including an absent SDK class,
 * into a logged failed call.
 */
package games.my.mrgs.ccpa.internal.privacy;

import android.content.Context;

import com.google.firebase.analytics.FirebaseAnalytics;

/** Firebase Analytics: its ad personalization signals. */
final class FirebaseAnalyticsPrivacy extends BasePrivacy {

    FirebaseAnalyticsPrivacy(Context context) {
        super(context);
    }

    @Override
    String getLibraryName() {
        return "com.google.firebase.analytics.FirebaseAnalytics";
    }

    @Override
    public void allowShareData() {
        setAdPersonalization(true);
    }

    @Override
    public void preventShareData() {
        setAdPersonalization(false);
    }

    private void setAdPersonalization(boolean allowed) {
        try {
            FirebaseAnalytics.getInstance(context)
                    .setUserProperty(FirebaseAnalytics.UserProperty.ALLOW_AD_PERSONALIZATION_SIGNALS, String.valueOf(allowed));
            logSuccessCall(allowed);
        } catch (Throwable e) {
            logFailedCall(allowed, e);
        }
    }
}
