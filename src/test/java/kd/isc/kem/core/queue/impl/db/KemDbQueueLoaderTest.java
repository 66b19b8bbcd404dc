/*
 * Tests the database queue loader from publish to final status. The cases are: a publish that runs
 * at once under the publisher's user, a row that only one claim can take, a consumer failure
 * recorded as E1 with its message, and action and cron rows that run to F1. The static helpers
 * put, col and info are also used by the other queue tests in this package. put publishes through
 * the "test" queue with a due time, and col reads one column of a queue row by id. The instance
 * fields create a new data source, event and flow for each test method.
 */
package kd.isc.kem.core.queue.impl.db;

import static org.junit.jupiter.api.Assertions.*;

import java.util.*;

import org.junit.jupiter.api.*;

import kd.bos.context.RequestContext;
import kd.isc.kem.TestData;
import kd.isc.kem.common.constants.*;
import kd.isc.kem.common.model.JsonHashMap;
import kd.isc.kem.core.event.*;
import kd.isc.kem.core.queue.*;
import kd.isc.kem.core.queue.consumer.EventConsumer;
import kd.isc.kem.core.subscribe.model.*;

class KemDbQueueLoaderTest {

    /**
     * JUnit Jupiter builds a new instance for each test method by default, so these ids differ
     * from test to test.
     */
    private final long ds = TestData.dataSource(TestData.id(), "self");
    private final long ev = TestData.event("QE" + TestData.id(), EventType.SDK, "1");
    private final long flow = TestData.flow("QF" + TestData.id());

    @AfterEach
    void resetContext() {
        RequestContext.create();
    }

    static String col(String column, long msgId) {
        return TestData.one("select " + column + " from t_kem_queue where fid=?", msgId);
    }

    /** A new row due after delayMs. */
    static long put(KemQueueType type, Object msg, long subId, long delayMs) {
        long id = TestData.id();
        // The new id is passed as the message id, and the tests then use it as the row's fid in
        // col.
        KemQueueFactory.getQueue("test").publish(id, "test", type, KemQueuePriority.Normal,
                new Date(System.currentTimeMillis() + delayMs), 1, msg, subId, id, "test");
        return id;
    }

    static SubscribeInfo info(long instanceId, long subId) {
        // The instanceId given here becomes the sub instance id that the manager tests later
        // compare against a requeued row's data.
        return new SubscribeInfo(instanceId, subId, subId, "S", new Event(1L, "E", 1L, EventType.SDK, new JsonHashMap()), new Date(), "rq");
    }

    private long sub(String status) {
        return TestData.subscription(ev, ds, status, "1", Retry.NO_RETRY, "1");
    }

    @Test
    void aPublishRunsAtOnceUnderThePublishersUser() {
        RequestContext rc = RequestContext.create();
        rc.setAccountId("pub" + TestData.id());
        rc.setUserId("4711");
        rc.setUserName("alice");
        long sub = sub("B");
        TestData.pbcTarget(sub, flow);
        long start = System.currentTimeMillis();
        // The returned sub instance id is also the queue row's fid and the main log's flogid, as
        // the lookups below show.
        long msgId = KemEventFactory.getEventService().publishBySubId(sub, Collections.singletonMap("k", "v")).get(0).getSubInstanceId();
        TestData.waitFor("F1", () -> "F1".equals(col("fstatus", msgId)));
        // This account's new loader first polls after 5 s: the notifier ran the row.
        assertTrue(System.currentTimeMillis() - start < 4500);
        assertEquals(1, TestData.count("select count(*) from t_pbc_flow_inst where fflowdefid=?", flow));
        // The log row records the user name set in the request context before the publish.
        assertEquals("alice", TestData.one("select fusername from t_kem_log where flogid=?", msgId));
    }

    @Test
    void aRowClaimedByOneLoaderIsNotClaimedAgain() {
        long sub = sub("B");
        KemQueueItem item = new KemQueueItem();
        item.setId(put(KemQueueType.Event, info(TestData.id(), sub), sub, 3600000));
        KemDbQueueLoader one = new KemDbQueueLoader();
        // The first canHandle claims the row; a second loader and then the same loader both get
        // false, and the row stays R1.
        assertTrue(one.canHandle(item));
        assertFalse(new KemDbQueueLoader().canHandle(item));
        assertFalse(one.canHandle(item));
        assertEquals("R1", col("fstatus", item.getId()));
    }

    @Test
    void aConsumersExceptionLeavesE1WithItsMessage() {
        long draft = sub("A");
        KemDbQueueLoader loader = new KemDbQueueLoader();
        // Not published: the consumer discards. Not JSON: reading the data throws before it.
        Object[][] cases = {{info(TestData.id(), draft), "is not published"}, {"not json", "Unrecognized token"}};
        for (Object[] c : cases) {
            KemQueueItem item = new KemQueueItem();
            item.setId(put(KemQueueType.Event, c[0], draft, 3600000));
            item.setType(KemQueueType.Event);
            // handle reads the payload from the item, so it is loaded from fdata here.
            item.setData(col("fdata", item.getId()));
            assertTrue(loader.canHandle(item));
            loader.handle(item, new EventConsumer()); // acks at its end
            assertEquals("E1", col("fstatus", item.getId()));
            assertTrue(col("ferrmsg", item.getId()).contains((String) c[1]));
        }
    }

    @Test
    void actionAndCronRowsRunInTheirConsumers() {
        long sub = sub("B");
        long target = TestData.pbcTarget(sub, flow);
        long instance = TestData.id();
        // A delay of 0 makes both rows due at once, so the account's running loader picks them up
        // without a manual claim.
        long action = put(KemQueueType.Action, new TargetRetryModel(info(instance, sub), target, 2, TestData.id(), "t"), sub, 0);
        // The cron expression fires at midnight on 1 January, so the next run queued below lies in
        // the future and stays C1.
        long cron = put(KemQueueType.Cron, new CronEvent(sub, sub, "S", "0 0 0 1 1 ?", new Date(), true, info(TestData.id(), sub)), sub, 0);
        TestData.waitFor("F1", () -> "F1".equals(col("fstatus", action)) && "F1".equals(col("fstatus", cron)));
        assertEquals(2, TestData.count("select count(*) from t_pbc_flow_inst where fflowdefid=?", flow));
        // An automatic target retry (0); a manual one would refuse while its own row is R1.
        assertEquals("0", TestData.one("select fretrytype from t_kem_nodelog where flogid=?", instance));
        // The cron consumer queued the next run.
        assertEquals(1, TestData.count("select count(*) from t_kem_queue where fsubid=? and ftype='2' and fstatus='C1'", sub));
    }
}
