// Stand-in for the host platform's entity loader: reads the entity's rows from the database on every call (no cache).
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.EntityStore;
import kd.bos.orm.query.QFilter;

public final class BusinessDataServiceHelper {

    private BusinessDataServiceHelper() {
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return EntityStore.loadById(entity, pk);
    }

    /** Loads the whole object; the select list is ignored. */
    public static DynamicObject loadSingleFromCache(Object pk, String entity, String selectProperties) {
        return EntityStore.loadById(entity, pk);
    }

    public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
        return loadSingle(entity, filters);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return EntityStore.loadById(entity, pk);
    }

    /** The first matching object (in key order), or null. */
    public static DynamicObject loadSingle(String entity, QFilter[] filters) {
        List<DynamicObject> found = EntityStore.load(entity, filters);
        return found.isEmpty() ? null : found.get(0);
    }

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(EntityStore.type(entity));
    }
}
