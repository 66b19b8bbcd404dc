/*
 * Builds a condition script for each operator from a field path, an operator and a value, and
 * evaluates it in a script context made from the sample data. The result must equal the expected
 * boolean. An operator the generator does not know throws KemException.
 */
package kd.isc.kem.core.script;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

import kd.isc.kem.common.exception.KemException;
import kd.isc.kem.common.model.JsonHashMap;
import kd.isc.kem.common.model.MultiLangString;

class KemConditionUtilTest {

    @Test
    void eachConditionType() {
        JsonHashMap data = new JsonHashMap();
        data.put("n", 10);
        data.put("s", "abc");
        data.put("code", "007");
        data.put("flag", true);
        data.put("tags", Arrays.asList("xy", "z"));
        data.put("blank", "");
        data.put("order", new HashMap<>(Collections.singletonMap("qty", 2)));
        data.put("title", new MultiLangString(Collections.singletonMap("zh_CN", "x")));
        // Each case is path, operator, value and expected result. Dotted paths reach into a nested
        // map and into a MultiLangString by locale. "007" matching only "007" shows that eq on a
        // string field compares text, and a missing field is empty and never greater than
        // anything.
        Object[][] cases = {
                {"n", "eq", "10", true}, {"n", "eq", "11", false}, {"code", "eq", "007", true}, {"code", "eq", "7", false},
                {"flag", "eq", "true", true}, {"order.qty", "eq", "2", true}, {"title.zh_CN", "eq", "x", true},
                {"n", "ne", "11", true}, {"n", "ne", "10", false},
                {"n", "gt", "9", true}, {"n", "gt", "10", false}, {"missing", "gt", "-1", false},
                {"n", "lt", "11", true}, {"n", "lt", "10", false},
                {"n", "ge", "10", true}, {"n", "ge", "11", false},
                {"n", "le", "10", true}, {"n", "le", "9", false},
                {"s", "contains", "bc", true}, {"tags", "contains", "z", true}, {"tags", "contains", "x", false},
                {"blank", "empty", "", true}, {"missing", "empty", "", true}, {"s", "empty", "", false},
                {"s", "notempty", "", true}, {"blank", "notempty", "", false},
        };
        for (Object[] c : cases) {
            // A fresh context for each case keeps one script's state from affecting the next.
            HashMap<String, Object> ctx = KemScript.getCtx(data, null);
            String script = KemConditionUtil.genScript((String) c[0], (String) c[1], (String) c[2], false, ctx);
            // The script is passed as the failure message, so a failing case shows the script that
            // was generated.
            assertEquals(c[3], KemScript.eval(script, ctx), script);
        }
        assertThrows(KemException.class, () -> KemConditionUtil.genScript("n", "between", "1", false, null));
    }
}
