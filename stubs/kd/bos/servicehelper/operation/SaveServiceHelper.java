// Stand-in for the host platform: saves records into the in-memory entity store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.EntityStore;

public class SaveServiceHelper {

    /**
     * Stores a copy of each record in its entity. A missing or zero "id" gets a new one (also
     * set on the given record); a record whose id exists replaces that row.
     */
    public static DynamicObject[] save(DynamicObject[] objects) {
        for (DynamicObject object : objects) {
            EntityStore.save(object);
        }
        return objects;
    }
}
