package games.my.mrgs.showcase.internal.utils;

import android.util.Patterns;

public final class LinkUtils {

    private LinkUtils() {
    }

    /** True for a whole web URL ("https://cdn/a.png"); false for a path on the SDK's host ("/a.png"). */
    public static boolean validateLink(String link) {
        return Patterns.WEB_URL.matcher(link).matches();
    }
}
