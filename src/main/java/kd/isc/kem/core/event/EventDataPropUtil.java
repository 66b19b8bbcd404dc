/*
 * Rewrites an event's payload in place so that fields declared multilingual in the event
 * definition become MultiLangString objects. The two-argument entry builds a tree of EventDataProp
 * from the definition's data_entry rows, then walks each root property against the payload. Nested
 * properties descend into sub-maps or lists of maps, and multilingual properties have their map
 * values replaced. The one-argument form first loads the kem_event record by the event's id.
 */
package kd.isc.kem.core.event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.kem.common.constants.ParamType;
import kd.isc.kem.common.model.JsonHashMap;
import kd.isc.kem.common.model.MultiLangString;

public class EventDataPropUtil {

    private EventDataPropUtil() {

    }

    public static void fixEventDataType(Event event) {
        DynamicObject eventDO = BusinessDataServiceHelper.loadSingle(event.getEventId(), "kem_event");
        fixEventDataType(event, eventDO);
    }

    public static void fixEventDataType(Event event, DynamicObject eventDO) {
        JsonHashMap data = event.getData();
        DynamicObjectCollection dataEntry = eventDO.getDynamicObjectCollection("data_entry");

        Map<Long, EventDataProp> dataPropMap = new HashMap<>(1);
        List<EventDataProp> rootProp = new ArrayList<>(1);

        // Rows are linked by pid, and a child is attached only if its parent row was already seen.
        // A child listed before its parent, or one with an unknown pid, is dropped from the tree.
        for (DynamicObject row : dataEntry) {
            long id = row.getLong("id");
            long pid = row.getLong("pid");
            boolean isMulti = row.getBoolean("ismultivalue");
            String type = row.getString("paratype");
            String name = row.getString("paraname");
            EventDataProp prop = new EventDataProp();
            prop.setId(id);
            prop.setName(name);
            prop.setType(type);
            prop.setMulti(isMulti);

            // pid 0 marks a top-level field of the payload.
            if (pid == 0L) {
                rootProp.add(prop);
            } else {
                EventDataProp parentProp = dataPropMap.get(pid);
                if (parentProp != null) {
                    parentProp.addSubProp(prop);
                }
            }

            dataPropMap.put(id, prop);

        }

        for (EventDataProp prop : rootProp) {
            fixEventDataType(prop, data);
        }

    }

    private static Map<String, Object> getMapDataAsMap(Map<String, Object> map, String key) {
        Object val = map.get(key);
        if (val instanceof Map) {
            return (Map<String, Object>) val;
        }
        return null;
    }

    private static List<Object> getMapDataAsList(Map<String, Object> map, String key) {
        Object val = map.get(key);
        if (val instanceof List) {
            return (List<Object>) val;
        }
        return null;
    }

    /**
     * The multilingual type takes precedence over sub-properties; a property of any other type
     * without sub-properties is left untouched.
     */
    private static void fixEventDataType(EventDataProp prop, Map<String, Object> data) {
        if (data == null) {
            return;
        }

        if (ParamType.Multilingual.getType().equals(prop.getType())) {
            if (prop.isMulti()) {
                fixListMLStr(prop, data);
            } else {
                fixMLStr(prop, data);
            }
        } else if (prop.getSubProps() != null && !prop.getSubProps().isEmpty()) {
            if (prop.isMulti()) {
                fixListSubProp(prop, data);
            } else {
                fixSubProp(prop, data);
            }
        }
    }

    private static void fixSubProp(EventDataProp prop, Map<String, Object> data) {

        // A missing or non-map value stops the descent for this branch only.
        Map<String, Object> value = getMapDataAsMap(data, prop.getName());
        if (value == null) {
            return;
        }
        for (EventDataProp subProp : prop.getSubProps()) {
            fixEventDataType(subProp, value);
        }
    }

    private static void fixListSubProp(EventDataProp prop, Map<String, Object> data) {
        List<Object> listData = getMapDataAsList(data, prop.getName());
        if (listData == null) {
            return;
        }

        // Non-map elements are skipped, and each map element is fixed in place against every
        // sub-property.
        listData.forEach(lv -> {
            if (!(lv instanceof Map)) {
                return;
            }

            for (EventDataProp subProp : prop.getSubProps()) {
                fixEventDataType(subProp, (Map<String, Object>) lv);
            }
        });
    }

    private static void fixMLStr(EventDataProp prop, Map<String, Object> data) {
        // A missing or non-map value becomes null, which convertMap2MLString passes through, so
        // the payload changes only when a usable map is present.
        Map<String, Object> value = getMapDataAsMap(data, prop.getName());
        MultiLangString mlStr = convertMap2MLString(value);
        if (mlStr != null) {
            data.put(prop.getName(), mlStr);
        }
    }

    private static void fixListMLStr(EventDataProp prop, Map<String, Object> data) {
        List<Object> listData = getMapDataAsList(data, prop.getName());
        if (listData == null) {
            return;
        }

        // Elements are replaced by index through set, so the list must be modifiable; elements
        // that are not maps keep their original value.
        int len = listData.size();
        for (int i = 0; i < len; i++) {
            Object lv = listData.get(i);
            if (!(lv instanceof Map)) {
                continue;
            }

            MultiLangString mlStr = convertMap2MLString((Map<String, Object>) lv);
            if (mlStr != null) {
                listData.set(i, mlStr);
            }
        }
    }

    private static MultiLangString convertMap2MLString(Map<String, Object> mapData) {
        if (mapData == null) {
            return null;
        }

        Map<String, Object> mlData = new HashMap<>();
        // Keys are turned into strings, and any that MultiLangString.isInvalidKey rejects are
        // dropped. A map whose keys are all rejected yields null, which leaves the original value
        // in place.
        for (Map.Entry<?, ?> entry : mapData.entrySet()) {
            String key = String.valueOf(entry.getKey());
            if (!MultiLangString.isInvalidKey(key)) {
                mlData.put(key, entry.getValue());
            }
        }

        if (!mlData.isEmpty()) {
            return new MultiLangString(mlData);
        }
        return null;
    }
}
