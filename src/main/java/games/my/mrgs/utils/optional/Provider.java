/*
 * A source of T: each call to get returns one.
 */
package games.my.mrgs.utils.optional;

public interface Provider<T> {
    T get();
}
