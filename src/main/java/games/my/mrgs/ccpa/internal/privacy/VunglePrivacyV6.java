package games.my.mrgs.ccpa.internal.privacy;

import android.content.Context;

/**
 * Vungle 6. Its SDK is not in this build, so this adapter is never created; were it there, the choice
 * would reach it through the IAB US privacy string that PrivacyMediator stores.
 */
final class VunglePrivacyV6 extends BasePrivacy {

    VunglePrivacyV6(Context context) {
        super(context);
    }

    @Override
    String getLibraryName() {
        return "com.vungle.warren.Vungle";
    }

    @Override
    public void allowShareData() {
    }

    @Override
    public void preventShareData() {
    }
}
