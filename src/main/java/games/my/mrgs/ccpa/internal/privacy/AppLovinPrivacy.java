/*
 * Forwards the CCPA choice to AppLovin's do-not-sell flag: preventShareData sets it, and
 * allowShareData clears it.
 */
package games.my.mrgs.ccpa.internal.privacy;

import android.content.Context;

import com.applovin.sdk.AppLovinPrivacySettings;

/** AppLovin: its "do not sell" setting. */
final class AppLovinPrivacy extends BasePrivacy {

    AppLovinPrivacy(Context context) {
        super(context);
    }

    @Override
    String getLibraryName() {
        return "com.applovin.sdk.AppLovinPrivacySettings";
    }

    @Override
    public void allowShareData() {
        setDoNotSell(false);
    }

    @Override
    public void preventShareData() {
        setDoNotSell(true);
    }

    private void setDoNotSell(boolean doNotSell) {
        // Catching Throwable also covers linkage errors from the AppLovin class, so a failure is
        // logged and never thrown; both log calls receive !doNotSell.
        try {
            AppLovinPrivacySettings.setDoNotSell(doNotSell, context);
            logSuccessCall(!doNotSell);
        } catch (Throwable e) {
            logFailedCall(!doNotSell, e);
        }
    }
}
