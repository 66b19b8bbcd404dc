// Stand-in for the host platform's operation service: "save", "submit" (required fields, status B) and "delete".
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.EntityStore;
import kd.bos.entity.operate.result.OperationResult;

public final class OperationServiceHelper {

    private OperationServiceHelper() {
    }

    public static OperationResult executeOperate(String opKey, String entity, DynamicObject[] data, OperateOption option) {
        // Only "save" is carried out for objects passed in; any other key gives an unsuccessful
        // result in this stub, whereas the host platform runs whichever operation the entity
        // defines.
        if (!"save".equals(opKey)) {
            return new OperationResult(false, new ArrayList<>(), "unsupported operation " + opKey);
        }
        return SaveServiceHelper.saveOperate(entity, data, option);
    }

    /** "submit" or "delete" of the objects with these keys; the first failure ends the operation. */
    public static OperationResult executeOperate(String opKey, String entity, Object[] pks, OperateOption option) {
        List<Object> done = new ArrayList<>();
        try {
            for (Object pk : pks) {
                if ("submit".equals(opKey)) {
                    DynamicObject obj = EntityStore.loadById(entity, pk);
                    if (obj == null) {
                        return new OperationResult(false, done, entity + " " + pk + " does not exist");
                    }
                    String missing = EntityStore.missingRequired(obj);
                    if (missing != null) {
                        return new OperationResult(false, done, entity + " " + pk + ": field " + missing + " must not be empty");
                    }
                    obj.set("status", "B");
                    done.add(EntityStore.save(obj));
                } else if ("delete".equals(opKey)) {
                    EntityStore.delete(EntityStore.type(entity), pk);
                    done.add(pk);
                } else {
                    return new OperationResult(false, done, "unsupported operation " + opKey);
                }
            }
        } catch (RuntimeException e) {
            return new OperationResult(false, done, e.getMessage());
        }
        return new OperationResult(true, done, "");
    }
}
