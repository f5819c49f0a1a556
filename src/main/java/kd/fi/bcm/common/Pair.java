/*
 * Immutable, serializable holder of two values in public final fields p1 and p2, created only
 * through onePair.
 */
package kd.fi.bcm.common;

import java.io.Serializable;

/**
 * 二元组
 */
public class Pair<A, B> implements Serializable {

    private static final long serialVersionUID = 1L;

    public final A p1;

    public final B p2;

    private Pair(A p1, B p2) {
        this.p1 = p1;
        this.p2 = p2;
    }

    public static <A, B> Pair<A, B> onePair(A p1, B p2) {
        return new Pair<>(p1, p2);
    }

    @Override
    public String toString() {
        // Prints as (p1, p2), for example (A, 1).
        return "(" + p1 + ", " + p2 + ")";
    }
}
