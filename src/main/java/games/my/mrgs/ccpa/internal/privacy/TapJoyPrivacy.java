package games.my.mrgs.ccpa.internal.privacy;

import android.content.Context;

/**
 * Tapjoy. Its SDK is not in this build, so this adapter is never created; were it there, the choice
 * would reach it through the IAB US privacy string that PrivacyMediator stores.
 */
final class TapJoyPrivacy extends BasePrivacy {

    TapJoyPrivacy(Context context) {
        super(context);
    }

    @Override
    String getLibraryName() {
        return "com.tapjoy.Tapjoy";
    }

    @Override
    public void allowShareData() {
    }

    @Override
    public void preventShareData() {
    }
}
