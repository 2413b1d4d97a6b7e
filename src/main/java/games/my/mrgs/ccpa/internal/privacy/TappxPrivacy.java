package games.my.mrgs.ccpa.internal.privacy;

import android.content.Context;

/**
 * Tappx. Its SDK is not in this build, so this adapter is never created; were it there, the choice
 * would reach it through the IAB US privacy string that PrivacyMediator stores.
 */
final class TappxPrivacy extends BasePrivacy {

    TappxPrivacy(Context context) {
        super(context);
    }

    @Override
    String getLibraryName() {
        return "com.tappx.sdk.android.Tappx";
    }

    @Override
    public void allowShareData() {
    }

    @Override
    public void preventShareData() {
    }
}
