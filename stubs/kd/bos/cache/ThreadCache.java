// Stand-in for the host platform: a per-thread (per-request) key/value cache.
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

/** One map per thread; the host (or a test) calls {@link #clear()} between requests. */
public class ThreadCache {

    private static final ThreadLocal<Map<String, Object>> VALUES = ThreadLocal.withInitial(HashMap::new);

    public static Object get(String key) {
        return VALUES.get().get(key);
    }

    /** The cached value, or the supplier's result, computed once per thread. A null result is not cached. */
    public static Object get(String key, Supplier<?> supplier) {
        Object value = VALUES.get().get(key);
        if (value == null) {
            value = supplier.get();
            if (value != null) {
                VALUES.get().put(key, value);
            }
        }
        return value;
    }

    public static boolean exists(String key) {
        return VALUES.get().containsKey(key);
    }

    public static void put(String key, Object value) {
        VALUES.get().put(key, value);
    }

    public static void remove(String key) {
        VALUES.get().remove(key);
    }

    public static void clear() {
        VALUES.get().clear();
    }
}
