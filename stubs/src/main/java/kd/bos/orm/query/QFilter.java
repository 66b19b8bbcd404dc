// Stand-in for the host platform's query filter: (property, "=" or "in", value) joined by and.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.dataentity.entity.EntityStore;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    /** Adds a condition to this filter and returns this filter. */
    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    /** Adds a filter to this filter and returns this filter. */
    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** Stand-in internal: this filter as SQL on the entity's table, its values appended to params. */
    public String toSql(DynamicObjectType type, List<Object> params) {
        StringBuilder sb = new StringBuilder("(").append(EntityStore.condition(type, property, cp, value, params));
        for (QFilter filter : ands) {
            sb.append(" and ").append(filter.toSql(type, params));
        }
        return sb.append(')').toString();
    }
}
