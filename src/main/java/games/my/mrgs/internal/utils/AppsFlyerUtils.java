package games.my.mrgs.internal.utils;

import android.content.Context;

import androidx.annotation.Nullable;


/** The AppsFlyer id straight from the AppsFlyer library, for when no analytics module is running. */
public final class AppsFlyerUtils {

    private AppsFlyerUtils() {
    }

    @Nullable
    public static String getAppsFlyerId(Context context) {
        try {
            Class<?> lib = Class.forName("com.appsflyer.AppsFlyerLib");
            Object instance = lib.getMethod("getInstance").invoke(null);
            Object id = lib.getMethod("getAppsFlyerUID", Context.class).invoke(instance, context);
            return id != null ? id.toString() : null;
        } catch (Throwable e) {
            return null;
        }
    }
}
