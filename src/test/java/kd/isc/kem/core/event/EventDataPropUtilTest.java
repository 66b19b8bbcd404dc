/*
 * Checks that fixEventDataType rewrites, in place, the values of fields declared multilingual into
 * MultiLangString. It covers top-level fields, array fields, a struct field and a struct array
 * field. Values that are not maps, and fields of other types, are left alone.
 */
package kd.isc.kem.core.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.isc.kem.TestData;
import kd.isc.kem.common.constants.EventType;
import kd.isc.kem.common.model.JsonHashMap;
import kd.isc.kem.common.model.MultiLangString;
import kd.isc.kem.common.util.JacksonUtil;

class EventDataPropUtilTest {

    @Test
    @SuppressWarnings("unchecked")
    void multilingualFieldsBecomeMultiLangStrings() {
        long eventId = TestData.event("ML" + TestData.id(), EventType.SDK, "1");
        TestData.field(eventId, 0, "title", "multilingual", false, null);
        TestData.field(eventId, 0, "tags", "multilingual", true, null);
        TestData.field(eventId, 0, "code", "string", false, null);
        TestData.field(eventId, TestData.field(eventId, 0, "head", "struct", false, null), "name", "multilingual", false, null);
        TestData.field(eventId, TestData.field(eventId, 0, "rows", "struct", true, null), "name", "multilingual", false, null);
        // title carries an extra numeric x1 entry, tags mixes a map with a plain string, and code
        // is a string field given a map.
        JsonHashMap data = JacksonUtil.readValue("{\"title\":{\"zh_CN\":\"标题\",\"en_US\":\"Title\",\"x1\":1},"
                + "\"tags\":[{\"en\":\"a\"},\"plain\"],\"code\":{\"en\":\"c\"},\"head\":{\"name\":{\"en\":\"h\"}},"
                + "\"rows\":[{\"name\":{\"en\":\"r\"}},{\"name\":\"text\"}]}", JsonHashMap.class);
        EventDataPropUtil.fixEventDataType(new Event(eventId, "ML", 1L, EventType.SDK, data));

        // The numeric x1 entry does not survive the conversion.
        assertEquals("{en_US=Title, zh_CN=标题}", String.valueOf(data.get("title")));
        assertTrue(data.get("title") instanceof MultiLangString);
        List<Object> tags = (List<Object>) data.get("tags");
        assertTrue(tags.get(0) instanceof MultiLangString);
        // A non-map element of a multilingual array is kept unchanged.
        assertEquals("plain", tags.get(1));
        // Conversion follows the declared field type, not the value's shape: a map in a string
        // field is not converted.
        assertFalse(data.get("code") instanceof MultiLangString);
        assertTrue(((Map<String, Object>) data.get("head")).get("name") instanceof MultiLangString);
        List<Map<String, Object>> rows = (List<Map<String, Object>>) data.get("rows");
        assertTrue(rows.get(0).get("name") instanceof MultiLangString);
        // In a struct array, each row is converted on its own; a plain string in the second row
        // stays a string.
        assertEquals("text", rows.get(1).get("name"));
    }
}
