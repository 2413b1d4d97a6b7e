/*
 * Argument checks that return the value unchanged so they can wrap an assignment: null raises
 * NullPointerException, and an empty string, as MRGSStringUtils.isEmpty judges it, raises
 * IllegalArgumentException.
 */
package games.my.mrgs.internal.utils;

import games.my.mrgs.utils.MRGSStringUtils;

public final class Preconditions {

    private Preconditions() {
    }

    public static <T> T checkNotNull(T value, String message) {
        if (value == null) {
            throw new NullPointerException(message);
        }
        return value;
    }

    public static String checkStringNotEmpty(String value, String message) {
        if (MRGSStringUtils.isEmpty(value)) {
            throw new IllegalArgumentException(message);
        }
        return value;
    }
}
