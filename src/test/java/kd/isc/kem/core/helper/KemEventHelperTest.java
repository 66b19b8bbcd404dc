/*
 * Calls each of the four KemEventHelper publish forms once for one subscribed SDK event and checks
 * that each reaches the event service. Every call returns the subscription, and each queues its
 * own row. Only the two forms given a message id are checked in the trigger log, each with status
 * S.
 */
package kd.isc.kem.core.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.isc.kem.TestData;
import kd.isc.kem.common.constants.EventType;
import kd.isc.kem.common.constants.Retry;

class KemEventHelperTest {

    @Test
    void everyFormReachesTheEventServiceThroughTheHostDispatch() {
        String num = "EV" + TestData.id();
        long sub = TestData.subscription(TestData.event(num, EventType.SDK, "1"), TestData.dataSource(TestData.id(), "self"),
                "B", "1", Retry.NO_RETRY, "1");
        Map<String, Object> data = Collections.singletonMap("k", "v");
        String m1 = "m" + TestData.id();
        String m2 = "m" + TestData.id();
        assertEquals(sub, KemEventHelper.publishCustomEvent(num, data).get(0).getSubId().longValue());
        assertEquals(sub, KemEventHelper.publishCustomEvent(num, data, m1).get(0).getSubId().longValue());
        // The publishCustomEvent2 forms return maps, so subId is read as a Number.
        assertEquals(sub, ((Number) KemEventHelper.publishCustomEvent2(num, data).get(0).get("subId")).longValue());
        assertEquals(sub, ((Number) KemEventHelper.publishCustomEvent2(num, data, m2).get(0).get("subId")).longValue());
        // Four calls give four queue rows: one per call.
        assertEquals(4, TestData.count("select count(*) from t_kem_queue where fsubid = ?", sub));
        // The forms without a message id are not looked up in the trigger log.
        assertEquals(2, TestData.count("select count(*) from t_kem_trigger_log where fmessageid in (?, ?) and fstatus = 'S'", m1, m2));
    }
}
