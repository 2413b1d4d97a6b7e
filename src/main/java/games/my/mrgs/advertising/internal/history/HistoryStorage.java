/*
 * Loading and saving a whole history value of type T.
 */
package games.my.mrgs.advertising.internal.history;

public interface HistoryStorage<T> {
    T read();
    void write(T data);
}
