/*
 * A minimal list map: applies a function to each item in order and returns a new ArrayList of the
 * results.
 */
package games.my.mrgs.utils;

import java.util.ArrayList;
import java.util.List;

public final class MRGSCollections {

    public interface Function<T, R> {
        R apply(T value);
    }

    private MRGSCollections() {
    }

    public static <T, R> List<R> map(List<T> items, Function<? super T, ? extends R> function) {
        // Sized to the input so the list never has to grow.
        List<R> result = new ArrayList<>(items.size());
        for (T item : items) {
            result.add(function.apply(item));
        }
        return result;
    }
}
