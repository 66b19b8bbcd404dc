// Stand-in for the host platform's save service: stores entity objects (insert or update) in the database.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.EntityStore;
import kd.bos.entity.operate.result.OperationResult;

public final class SaveServiceHelper {

    private SaveServiceHelper() {
    }

    /** Stores the objects; a failure throws. */
    public static DynamicObject[] save(DynamicObject[] data) {
        for (DynamicObject obj : data) {
            EntityStore.save(obj);
        }
        return data;
    }

    /** Stores the objects; a failure gives an unsuccessful result with the error message. */
    public static OperationResult saveOperate(String entity, DynamicObject[] data, OperateOption option) {
        List<Object> pks = new ArrayList<>();
        try {
            for (DynamicObject obj : data) {
                pks.add(EntityStore.save(obj));
            }
        } catch (RuntimeException e) {
            return new OperationResult(false, pks, e.getMessage());
        }
        return new OperationResult(true, pks, "");
    }
}
