/*
 * Checks how FilterDefinition.buildRuleScript joins condition rows, with brackets and and/or
 * links, into a script that KemScript evaluates against a = 9.
 */
package kd.isc.kem.core.subscribe.definition;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;

import org.junit.jupiter.api.Test;

import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.kem.TestData;
import kd.isc.kem.common.constants.Retry;
import kd.isc.kem.common.model.JsonHashMap;
import kd.isc.kem.core.script.KemScript;

class FilterDefinitionTest {

    /** Rows: a > 5 (true), andor "1"; a == 1 (false), andor "0"; a empty (false). */
    private static Object eval(String left, String right) {
        long sub = TestData.subscription(1L, 1L, "B", "1", Retry.NO_RETRY, "1");
        // With a = 9 the three rows give true, false, false; the assertions read a last argument
        // of 1 as || and 0 as &&, with && binding first unless the brackets passed in group the
        // first two rows.
        TestData.condition(sub, left, "a", "gt", "5", "", "1");
        TestData.condition(sub, "", "a", "eq", "1", right, "0");
        TestData.condition(sub, "", "a", "empty", "", "", null);
        JsonHashMap data = new JsonHashMap();
        data.put("a", 9);
        HashMap<String, Object> ctx = KemScript.getCtx(data, null);
        String script = FilterDefinition.buildRuleScript(BusinessDataServiceHelper.loadSingleFromCache(sub, "kem_subscribe")
                .getDynamicObjectCollection("subcond_entry"), false, ctx);
        return KemScript.eval(script, ctx);
    }

    @Test
    void bracketsGroupRowsJoinedByAndOr() {
        assertEquals(false, eval("(", ")")); // (true || false) && false
        assertEquals(true, eval("", ""));    // true || (false && false)
    }
}
