package games.my.mrgs.ccpa.internal.privacy;

import android.content.Context;

/**
 * Fyber. Its SDK is not in this build, so this adapter is never created; were it there, the choice
 * would reach it through the IAB US privacy string that PrivacyMediator stores.
 */
final class FyberPrivacy extends BasePrivacy {

    FyberPrivacy(Context context) {
        super(context);
    }

    @Override
    String getLibraryName() {
        return "com.fyber.inneractive.sdk.external.InneractiveAdManager";
    }

    @Override
    public void allowShareData() {
    }

    @Override
    public void preventShareData() {
    }
}
