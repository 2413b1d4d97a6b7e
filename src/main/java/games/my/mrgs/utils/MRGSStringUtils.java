/*
 * Null-safe emptiness checks, joining with a separator, and masking of secrets for logs.
 */
package games.my.mrgs.utils;

import androidx.annotation.Nullable;

import java.util.Collection;

public final class MRGSStringUtils {

    private MRGSStringUtils() {
    }

    public static boolean isEmpty(@Nullable CharSequence text) {
        return text == null || text.length() == 0;
    }

    public static boolean isNotEmpty(@Nullable CharSequence text) {
        return !isEmpty(text);
    }

    public static String join(Collection<?> items, String separator) {
        StringBuilder sb = new StringBuilder();
        for (Object item : items) {
            // The check is on the builder's length, not on the item index, so items that print as
            // empty get no separator after them: ["", "a"] joined by "," gives "a".
            if (sb.length() > 0) {
                sb.append(separator);
            }
            sb.append(item);
        }
        return sb.toString();
    }

    /** Hides a secret in logs: keeps its first and last two characters. */
    public static String cutCredentials(@Nullable String secret) {
        // Strings of four characters or fewer are fully masked; "abcdefgh" gives "ab****gh".
        if (secret == null || secret.length() <= 4) {
            return "****";
        }
        return secret.substring(0, 2) + "****" + secret.substring(secret.length() - 2);
    }
}
