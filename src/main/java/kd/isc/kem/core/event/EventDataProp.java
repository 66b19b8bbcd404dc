/*
 * Holds one described field of event data: its name, its type, whether it takes several values,
 * and, for a nested field, its child props. Instances form a tree. The id has a setter and no
 * getter in this class.
 */
package kd.isc.kem.core.event;

import java.util.ArrayList;
import java.util.List;

/**
 * One field of an event's data, as a data_entry row describes it.
 */
public class EventDataProp {

    private long id;
    private String name;
    private String type;
    private boolean multi;
    private List<EventDataProp> subProps;

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isMulti() {
        return multi;
    }

    public void setMulti(boolean multi) {
        this.multi = multi;
    }

    /**
     * Null until a sub prop is added.
     */
    public List<EventDataProp> getSubProps() {
        return subProps;
    }

    /**
     * Creates the list on the first add, so a prop without children keeps getSubProps returning
     * null. Children keep the order in which they were added, and duplicates are kept.
     */
    public void addSubProp(EventDataProp subProp) {
        if (subProps == null) {
            subProps = new ArrayList<>();
        }
        subProps.add(subProp);
    }
}
