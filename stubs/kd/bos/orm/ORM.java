// Stand-in for the host platform: factory of new entity records.
package kd.bos.orm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.EntityStore;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    /** A new, empty record of the entity; it gets its id when saved. */
    public DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(entityName);
    }

    /** Empties the whole entity store and its id counter (for tests). */
    public static void reset() {
        EntityStore.reset();
    }
}
