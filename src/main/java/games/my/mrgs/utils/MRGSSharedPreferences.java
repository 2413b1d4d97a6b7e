/*
 * Opens named SharedPreferences in private mode, by default with the SDK's app context.
 */
package games.my.mrgs.utils;

import android.content.Context;
import android.content.SharedPreferences;

import games.my.mrgs.MRGService;

public final class MRGSSharedPreferences {

    private MRGSSharedPreferences() {
    }

    public static SharedPreferences newInstance(String name) {
        return newInstance(MRGService.getAppContext(), name);
    }

    public static SharedPreferences newInstance(Context context, String name) {
        // Asking again for the same name returns the same underlying preferences.
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }
}
