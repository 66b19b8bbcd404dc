// Stand-in for the host platform's entity query: flat rows whose selected (dotted) fields read back by name.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.EntityStore;
import kd.bos.orm.query.QFilter;

public final class QueryServiceHelper {

    private QueryServiceHelper() {
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return EntityStore.query(entity, selectFields, filters);
    }

    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !EntityStore.load(entity, filters).isEmpty();
    }
}
