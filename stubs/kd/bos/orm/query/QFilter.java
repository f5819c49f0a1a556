// Stand-in for the host platform: a query condition evaluated in memory.
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * {@code property op value} with the operators "=", "!=" and "in" (a Collection or an array;
 * empty matches nothing). {@code and(..)} adds to this filter. Numbers compare by value, and
 * a referenced object compares by its "id".
 */
public class QFilter {

    private final String property;
    private final String compareOp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String compareOp, Object value) {
        this.property = property;
        this.compareOp = compareOp.trim().toLowerCase();
        this.value = value;
        // This stub throws for any operator but "=", "!=" and "in", while the platform's QFilter
        // also accepts others, such as ">", "<" and "like".
        if (!"=".equals(this.compareOp) && !"!=".equals(this.compareOp) && !"in".equals(this.compareOp)) {
            throw new IllegalArgumentException("Unsupported operator: " + compareOp);
        }
    }

    public QFilter and(String property, String compareOp, Object value) {
        return and(new QFilter(property, compareOp, value));
    }

    public QFilter and(QFilter other) {
        ands.add(other);
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** True when the row meets this condition and every condition added with {@code and}. */
    public boolean test(DynamicObject row) {
        Object actual = row.get(property);
        boolean ok;
        if ("in".equals(compareOp)) {
            ok = false;
            for (Object candidate : candidates()) {
                if (same(actual, candidate)) {
                    ok = true;
                    break;
                }
            }
        } else {
            ok = same(actual, value) == "=".equals(compareOp);
        }
        return ok && ands.stream().allMatch(f -> f.test(row));
    }

    private Collection<?> candidates() {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        List<Object> list = new ArrayList<>();
        if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
        } else {
            list.add(value);
        }
        return list;
    }

    private static boolean same(Object a, Object b) {
        a = idOf(a);
        b = idOf(b);
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString())) == 0;
        }
        return Objects.equals(a, b);
    }

    private static Object idOf(Object v) {
        return v instanceof DynamicObject ? ((DynamicObject) v).get("id") : v;
    }
}
