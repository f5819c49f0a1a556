/*
 * ArrayList of Pair values with a shortcut that appends a new pair built from its two parts.
 */
package kd.fi.bcm.common;

import java.util.ArrayList;

/**
 * 有序的二元组列表
 */
public class PairList<A, B> extends ArrayList<Pair<A, B>> {

    private static final long serialVersionUID = 1L;

    public void addPair(A first, B second) {
        add(Pair.onePair(first, second));
    }
}
