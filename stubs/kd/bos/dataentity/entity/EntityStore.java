// Stand-in for the host platform: the in-memory entity store behind ORM and the service helpers.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Rows per entity name, in insertion order, one store per JVM. Rows are held as shallow
 * copies, so a caller's later changes to its own objects never reach the store.
 */
public final class EntityStore {

    private static Map<String, List<DynamicObject>> rows = new LinkedHashMap<>();
    private static long lastId;

    private EntityStore() {
    }

    /** Shallow copies of the rows of the entity that pass the filter, in store order. */
    public static synchronized List<DynamicObject> find(String entityName, Predicate<DynamicObject> filter) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject row : rows.getOrDefault(entityName, List.of())) {
            if (filter.test(row)) {
                found.add(new DynamicObject(row));
            }
        }
        return found;
    }

    /**
     * Stores a copy of the object. A missing or zero id gets a new one (set on the object too);
     * a row with the same id is replaced; otherwise the row is appended.
     */
    public static synchronized void save(DynamicObject object) {
        long id = object.get("id") == null ? 0L : object.getLong("id");
        if (id == 0L) {
            id = ++lastId;
            object.set("id", id);
        } else {
            lastId = Math.max(lastId, id);
        }
        DynamicObject copy = new DynamicObject(object);
        copy.set("id", id);
        List<DynamicObject> list = rows.computeIfAbsent(object.getEntityName(), k -> new ArrayList<>());
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getLong("id") == id) {
                list.set(i, copy);
                return;
            }
        }
        list.add(copy);
    }

    /** Deletes the rows of the entity that pass the filter; returns how many. */
    public static synchronized int delete(String entityName, Predicate<DynamicObject> filter) {
        List<DynamicObject> list = rows.get(entityName);
        if (list == null) {
            return 0;
        }
        int before = list.size();
        list.removeIf(filter);
        return before - list.size();
    }

    /** An opaque copy of the current rows, for {@link #restore(Object)}. */
    public static synchronized Object snapshot() {
        return copy(rows);
    }

    /** Puts the rows back as they were at the snapshot. Ids are not handed out again. */
    @SuppressWarnings("unchecked")
    public static synchronized void restore(Object snapshot) {
        rows = copy((Map<String, List<DynamicObject>>) snapshot);
    }

    private static Map<String, List<DynamicObject>> copy(Map<String, List<DynamicObject>> source) {
        Map<String, List<DynamicObject>> copy = new LinkedHashMap<>();
        source.forEach((entity, list) -> copy.put(entity, new ArrayList<>(list)));
        return copy;
    }

    /** Empties the store and the id counter. */
    public static synchronized void reset() {
        rows = new LinkedHashMap<>();
        lastId = 0L;
    }
}
