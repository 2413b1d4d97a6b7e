/*
 * An immutable pair of two values, compared by value.
 */
package games.my.mrgs.utils;

import androidx.annotation.NonNull;

import java.util.Objects;

public class MRGSPair<F, S> {

    public final F first;
    public final S second;

    public MRGSPair(F first, S second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean equals(Object o) {
        // instanceof also rejects null; a pair equals any other MRGSPair, whatever its type
        // parameters, when both parts are equal by Objects.equals, nulls included.
        if (!(o instanceof MRGSPair)) {
            return false;
        }
        MRGSPair<?, ?> other = (MRGSPair<?, ?>) o;
        return Objects.equals(first, other.first) && Objects.equals(second, other.second);
    }

    @Override
    public int hashCode() {
        // Hashing the same two fields keeps hashCode consistent with equals.
        return Objects.hash(first, second);
    }

    @NonNull
    @Override
    public String toString() {
        return "(" + first + ", " + second + ")";
    }
}
