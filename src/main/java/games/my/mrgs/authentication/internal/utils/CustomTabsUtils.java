package games.my.mrgs.authentication.internal.utils;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.internal.MRGSKtKt;

/** The browser package that the sign-in dialogs open in. */
public final class CustomTabsUtils {

    private CustomTabsUtils() {
    }

    /** Null when no browser can show a custom tab. */
    @Nullable
    public static String getPackage(@NonNull Context context) {
        return MRGSKtKt.getCustomTabBrowserPackage(context);
    }
}
