package games.my.mrgs.ccpa.internal.privacy;

import android.content.Context;

/**
 * Mintegral (MBridge). Its SDK is not in this build, so this adapter is never created; were it there, the choice
 * would reach it through the IAB US privacy string that PrivacyMediator stores.
 */
final class MintegralPrivacyV2 extends BasePrivacy {

    MintegralPrivacyV2(Context context) {
        super(context);
    }

    @Override
    String getLibraryName() {
        return "com.mbridge.msdk.MBridgeSDK";
    }

    @Override
    public void allowShareData() {
    }

    @Override
    public void preventShareData() {
    }
}
