/*
 * Feeds SubscribeInfo messages straight to EventConsumer.onMessage, with an acker that records ack
 * and discard calls in acks. It then reads the node log row written for the instance. It checks
 * that SDK event data is converted to the types declared by the event's fields. A value that
 * cannot be converted discards the message.
 */
package kd.isc.kem.core.event.operate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.isc.kem.TestData;
import kd.isc.kem.common.constants.EventType;
import kd.isc.kem.common.constants.Retry;
import kd.isc.kem.common.util.JacksonUtil;
import kd.isc.kem.core.event.EventServiceImpl;
import kd.isc.kem.core.queue.KemQueueAcker;
import kd.isc.kem.core.queue.consumer.EventConsumer;
import kd.isc.kem.core.subscribe.model.SubscribeInfo;

class SubOperateEventHandlerTest {

    /**
     * Shared by both consume calls in a test, so the second outcome is appended after the first.
     */
    private final StringBuilder acks = new StringBuilder();

    @Test
    void consumerFormatsSdkDataByTheEventFields() {
        long ds = TestData.dataSource(TestData.id(), "1");
        long ev = TestData.event("EV" + TestData.id(), EventType.SDK, "1");
        TestData.field(ev, 0, "qty", "integer", false, "1");
        TestData.field(ev, 0, "price", "decimal", false, "1");
        TestData.field(ev, 0, "ok", "boolean", false, "1");
        TestData.field(ev, 0, "ids", "integer", true, "1");
        TestData.field(ev, TestData.field(ev, 0, "order", "struct", false, null), "no", "string", false, "1");
        long sub = TestData.subscription(ev, ds, "B", "1", Retry.NO_RETRY, "1");
        // Every value arrives as a string or in the wrong type, and "other" has no field at all.
        long inst = consume(ev, ds, sub, "{\"qty\":\"7\",\"price\":\"1.50\",\"ok\":\"1\",\"ids\":\"3\",\"order\":{\"no\":12},\"other\":\"x\"}");
        assertEquals("ack;", acks.toString());
        Map<?, ?> out = JacksonUtil.readValue(TestData.one("select foutput_tag from t_kem_nodelog where flogid = ? and fnodetype = '1'", inst), Map.class);
        // "7" becomes 7, "1.50" becomes 1.5, "1" becomes true, a lone "3" in an array field
        // becomes [3], the number 12 in a string field becomes "12", and undeclared "other" passes
        // through unchanged.
        assertEquals(JacksonUtil.readValue("{\"qty\":7,\"price\":1.5,\"ok\":true,\"ids\":[3],\"order\":{\"no\":\"12\"},\"other\":\"x\"}", Map.class),
                out.get("output"));
        // A value that does not fit its field discards the message before any log is written.
        long bad = consume(ev, ds, sub, "{\"qty\":\"7.5\"}");
        // The discard reason names the offending field qty.
        assertTrue(acks.toString().matches("(?s)ack;discard .*qty.*"), acks.toString());
        assertEquals(0, TestData.count("select count(*) from t_kem_log where flogid = ?", bad));
    }

    @SuppressWarnings("unchecked")
    private long consume(long ev, long ds, long sub, String json) {
        long inst = TestData.id();
        // The event comes from EventServiceImpl.getEvent for the event and data source with the
        // parsed JSON as data; each call uses a fresh instance id.
        SubscribeInfo info = new SubscribeInfo(inst, sub, 0L, "S", EventServiceImpl.getEvent(ev, ds, JacksonUtil.readValue(json, Map.class)), new Date(), "r");
        new EventConsumer().onMessage(info, inst, false, new KemQueueAcker() {
            public void ack(long msgId) {
                acks.append("ack;");
            }

            public void discard(long msgId, String errMsg) {
                acks.append("discard ").append(errMsg);
            }
        });
        return inst;
    }
}
