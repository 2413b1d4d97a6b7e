package games.my.mrgs.notifications.internal.utils;

import androidx.annotation.NonNull;

public final class Utils {
    private Utils() {
    }

    /**
     * A payload that arrives as a JSON string literal ("\"{\\\"a\\\":1}\"") becomes the JSON it
     * holds ({"a":1}); plain JSON is returned as it is.
     */
    @NonNull
    public static String removeJsonExtraQuotes(@NonNull String json) {
        String value = json.trim();
        if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
            value = value.substring(1, value.length() - 1).replace("\\\"", "\"");
        }
        return value;
    }
}
