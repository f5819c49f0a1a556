/*
 * Collects QFilter conditions in insertion order and hands them out as an array; add returns the
 * builder so calls chain.
 */
package kd.fi.bcm.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * QFilter构造器，所有条件为并且关系
 */
public class QFBuilder {

    private final List<QFilter> filters = new ArrayList<>(4);

    public QFBuilder() {
    }

    public QFBuilder(String property, String compareOp, Object value) {
        add(new QFilter(property, compareOp, value));
    }

    public QFBuilder add(QFilter filter) {
        filters.add(filter);
        return this;
    }

    public QFilter[] toArray() {
        // Builds a fresh array on each call, and an empty builder gives a zero-length array.
        return filters.toArray(new QFilter[0]);
    }
}
