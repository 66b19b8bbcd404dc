// Stand-in for the host platform's ORM: counts entity rows through the entity map.
package kd.bos.orm;

import kd.bos.dataentity.entity.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithDistinctable;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    /** count(distinct countField) over the rows of the entity that match the filters. */
    public int count(String algoKey, String entityName, String countField, QFilter[] filters, WithDistinctable distinct) {
        return EntityStore.count(entityName, countField, filters);
    }
}
