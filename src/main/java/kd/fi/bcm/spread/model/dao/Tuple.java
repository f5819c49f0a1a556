/*
 * Immutable pair built only through newOne. With no equals or hashCode, two tuples match only when
 * they are the same object.
 */
package kd.fi.bcm.spread.model.dao;

import java.io.Serializable;

/**
 * 二元组，按引用比较
 */
public class Tuple<K, V> implements Serializable {

    private static final long serialVersionUID = 1L;

    public final K k;

    public final V v;

    private Tuple(K k, V v) {
        this.k = k;
        this.v = v;
    }

    public static <K, V> Tuple<K, V> newOne(K k, V v) {
        return new Tuple<>(k, v);
    }
}
