/*
 * Holds two fixed values of any types, null allowed, and compares them by value.
 */
package util;

import java.util.Objects;

/**
 * Two values; equal pairs are equal map keys.
 */
public final class Pair<A, B> {

    private final A first;
    private final B second;

    public Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    public A getFirst() {
        return first;
    }

    public B getSecond() {
        return second;
    }

    @Override
    public boolean equals(Object o) {
        // Type arguments are not checked. A Pair<Integer, String> of (1, null) equals any Pair
        // holding 1 and null, and hashCode agrees because Objects.hash uses the same two fields.
        if (!(o instanceof Pair)) {
            return false;
        }
        Pair<?, ?> other = (Pair<?, ?>) o;
        return Objects.equals(first, other.first) && Objects.equals(second, other.second);
    }

    @Override
    public int hashCode() {
        return Objects.hash(first, second);
    }

    @Override
    public String toString() {
        return "(" + first + ", " + second + ")";
    }
}
