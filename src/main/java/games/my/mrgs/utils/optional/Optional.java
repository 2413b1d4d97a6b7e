/*
 * Holds one value of T or none, with null standing for none. Every empty instance is the shared
 * EMPTY, and every other instance is built by of or ofNullable around a non-null value. Callers
 * test with isPresent, or read with get, which throws when empty, or with orElse, which falls
 * back.
 */
package games.my.mrgs.utils.optional;

import androidx.annotation.Nullable;

import java.util.NoSuchElementException;

/** A value that may be absent. */
public final class Optional<T> {

    /**
     * This is the one empty instance; the cast in empty() lets it serve any T because it holds no
     * value.
     */
    private static final Optional<?> EMPTY = new Optional<>(null);

    @Nullable
    private final T value;

    private Optional(@Nullable T value) {
        this.value = value;
    }

    @SuppressWarnings("unchecked")
    public static <T> Optional<T> empty() {
        return (Optional<T>) EMPTY;
    }

    /**
     * Unlike ofNullable, of throws on null, so of(null) never returns the empty instance.
     */
    public static <T> Optional<T> of(T value) {
        if (value == null) {
            throw new NullPointerException("value is null");
        }
        return new Optional<>(value);
    }

    public static <T> Optional<T> ofNullable(@Nullable T value) {
        return value == null ? empty() : new Optional<>(value);
    }

    public boolean isPresent() {
        return value != null;
    }

    public T get() {
        if (value == null) {
            throw new NoSuchElementException("No value present");
        }
        return value;
    }

    public T orElse(T other) {
        return value != null ? value : other;
    }

    @Override
    public String toString() {
        return value != null ? "Optional[" + value + "]" : "Optional.empty";
    }
}
