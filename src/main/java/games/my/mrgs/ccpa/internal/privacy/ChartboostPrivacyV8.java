package games.my.mrgs.ccpa.internal.privacy;

import android.content.Context;

/**
 * Chartboost 8. Its SDK is not in this build, so this adapter is never created; were it there, the choice
 * would reach it through the IAB US privacy string that PrivacyMediator stores.
 */
final class ChartboostPrivacyV8 extends BasePrivacy {

    ChartboostPrivacyV8(Context context) {
        super(context);
    }

    @Override
    String getLibraryName() {
        return "com.chartboost.sdk.Privacy.model.CCPA";
    }

    @Override
    public void allowShareData() {
    }

    @Override
    public void preventShareData() {
    }
}
