// Stand-in for the host platform: read-only queries over the in-memory entity store.
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.EntityStore;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    /**
     * The rows of the entity passing all filters (null or empty = all), in store order. Each
     * result is a new record holding exactly the selected fields, under their names as given.
     */
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        List<DynamicObject> rows = EntityStore.find(entityName, row -> matches(row, filters));
        DynamicObjectCollection result = new DynamicObjectCollection();
        for (DynamicObject row : rows) {
            DynamicObject selected = new DynamicObject(entityName);
            for (String field : selectFields.split(",")) {
                String name = field.trim();
                if (!name.isEmpty()) {
                    selected.set(name, row.get(name));
                }
            }
            result.add(selected);
        }
        return result;
    }

    /** The first row {@link #query} would give, or null. */
    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** True when the row passes every non-null filter. */
    static boolean matches(DynamicObject row, QFilter[] filters) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(row)) {
                    return false;
                }
            }
        }
        return true;
    }
}
