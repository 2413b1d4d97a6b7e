package games.my.mrgs.ccpa.internal.privacy;

import android.content.Context;

/**
 * Vungle 7. Its SDK is not in this build, so this adapter is never created; were it there, the choice
 * would reach it through the IAB US privacy string that PrivacyMediator stores.
 */
final class VunglePrivacyV7 extends BasePrivacy {

    VunglePrivacyV7(Context context) {
        super(context);
    }

    @Override
    String getLibraryName() {
        return "com.vungle.ads.VunglePrivacySettings";
    }

    @Override
    public void allowShareData() {
    }

    @Override
    public void preventShareData() {
    }
}
