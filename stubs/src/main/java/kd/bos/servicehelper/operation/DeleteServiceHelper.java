// Stand-in for the host platform's delete service: removes entity objects with their entry rows.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.dataentity.entity.EntityStore;

public final class DeleteServiceHelper {

    private DeleteServiceHelper() {
    }

    /** Returns the number of objects deleted; null keys are skipped. */
    public static int delete(DynamicObjectType type, Object[] pks) {
        int count = 0;
        for (Object pk : pks) {
            count += EntityStore.delete(type, pk);
        }
        return count;
    }
}
