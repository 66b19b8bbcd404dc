// Stand-in for the host platform's entity type: one entity (or entry) of the entity map in db/entities.json.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DynamicObjectType {

    final String name;
    final String table;
    final String key;
    /** Column holding the parent's id; null for a main entity. */
    final String parent;
    /** Lower-case reference property -> target entity. */
    final Map<String, String> refs = new HashMap<>();
    final List<String> required = new ArrayList<>();
    /** Lower-case entry name -> entry type. */
    final Map<String, DynamicObjectType> entries = new HashMap<>();

    DynamicObjectType(String name, String table, String key, String parent) {
        this.name = name;
        this.table = table;
        this.key = key;
        this.parent = parent;
    }

    public String getName() {
        return name;
    }
}
