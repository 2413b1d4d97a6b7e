/*
 * Gives a BiConsumer that ignores both arguments, for call sites that need a callback but no
 * action.
 */
package games.my.mrgs.internal.utils;

import games.my.mrgs.utils.optional.BiConsumer;

public final class Consumers {

    private Consumers() {
    }

    public static <T, U> BiConsumer<T, U> emptyBiConsumer() {
        return (first, second) -> {
        };
    }
}
