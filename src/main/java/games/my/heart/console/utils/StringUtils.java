package games.my.heart.console.utils;

public final class StringUtils {
    private StringUtils() {
    }

    /**
     * Splits a camelCase name into capitalized words, e.g. "maxVisibleLines" gives
     * "Max Visible Lines".
     */
    public static String camelCaseToWords(String str) {
        StringBuilder result = new StringBuilder(str.length() + 8);
        for (int i = 0; i < str.length(); ++i) {
            char chr = str.charAt(i);
            if (i == 0) {
                chr = Character.toUpperCase(chr);
            } else if (Character.isUpperCase(chr)) {
                result.append(' ');
            }
            result.append(chr);
        }
        return result.toString();
    }
}
