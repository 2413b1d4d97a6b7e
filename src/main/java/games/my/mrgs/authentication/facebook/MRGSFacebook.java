package games.my.mrgs.authentication.facebook;

import androidx.annotation.Nullable;

import games.my.mrgs.authentication.MRGSSocial;

/** Facebook sign-in; the instance exists once the Facebook module has started. */
public abstract class MRGSFacebook extends MRGSSocial {

    private static volatile MRGSFacebook instance;

    /** Null until the Facebook module has started (it needs the app's fb_app_id). */
    @Nullable
    public static MRGSFacebook getInstance() {
        return instance;
    }

    /** Set by the Facebook module at start. */
    public static void setInstance(@Nullable MRGSFacebook facebook) {
        instance = facebook;
    }
}
