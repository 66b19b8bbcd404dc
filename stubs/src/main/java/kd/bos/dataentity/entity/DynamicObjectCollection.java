// Stand-in for the host platform's entry collection: the rows of one entry, all of one entry type.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;

    private final transient DynamicObjectType type;

    DynamicObjectCollection(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }
}
