// Stand-in for the host platform: deletes records from the in-memory entity store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.EntityStore;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    /** Deletes the rows of the entity passing all filters; returns how many were deleted. */
    public static int delete(String entityName, QFilter[] filters) {
        return EntityStore.delete(entityName, row -> {
            if (filters != null) {
                for (QFilter filter : filters) {
                    if (filter != null && !filter.test(row)) {
                        return false;
                    }
                }
            }
            return true;
        });
    }
}
