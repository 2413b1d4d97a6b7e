/*
 * Forwards the sharing choice to the Moloco SDK by passing a PrivacySettings object to
 * MolocoPrivacy.setPrivacy. The allow and prevent paths build the same settings and differ only in
 * the third argument, false versus true. The second argument comes from the COPPA underage state.
 * Each call catches any Throwable and logs it, so a failing SDK call never reaches the caller.
 */
package games.my.mrgs.ccpa.internal.privacy;

import android.content.Context;

import androidx.annotation.NonNull;

import com.moloco.sdk.publisher.privacy.MolocoPrivacy;

import games.my.mrgs.coppa.MRGSCOPPA;
import games.my.mrgs.coppa.MRGSCOPPAUserUnderage;

public class MolocoLibPrivacy extends BasePrivacy {

    private static final String LIBRARY_CLASS = "com.moloco.sdk.publisher.privacy.MolocoPrivacy";

    MolocoLibPrivacy(@NonNull Context context) {
        super(context);
    }

    @Override
    @NonNull
    String getLibraryName() {
        return LIBRARY_CLASS;
    }

    @Override
    public void allowShareData() {
        try {
            // The third argument here is false; preventShareData passes true.
            MolocoPrivacy.setPrivacy(new MolocoPrivacy.PrivacySettings(true, isAgeRestrictedUser(), false));
            logSuccessCall(true);
        } catch (Throwable e) {
            logFailedCall(true, e);
        }
    }

    @Override
    public void preventShareData() {
        try {
            MolocoPrivacy.setPrivacy(new MolocoPrivacy.PrivacySettings(true, isAgeRestrictedUser(), true));
            logSuccessCall(false);
        } catch (Throwable e) {
            logFailedCall(false, e);
        }
    }

    /**
     * Only TRUE counts as restricted; UNKNOWN and FALSE both yield false.
     */
    private boolean isAgeRestrictedUser() {
        MRGSCOPPAUserUnderage isUnderage = MRGSCOPPA.getInstance().isUnderage(context);
        return isUnderage == MRGSCOPPAUserUnderage.TRUE;
    }

}
