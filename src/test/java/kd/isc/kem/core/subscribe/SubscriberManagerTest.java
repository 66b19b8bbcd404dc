/*
 * Runs subscriptions against the test database and checks what they leave behind. Before each test
 * a new data source and an event with one integer field, amount, are made. Each test adds a
 * subscription with flow targets, conditions or a match script, then starts a run. It reads the
 * run's status from t_kem_log, its node rows from t_kem_nodelog by node type, and the started
 * flows from t_pbc_flow_inst.
 */
package kd.isc.kem.core.subscribe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.kem.TestData;
import kd.isc.kem.common.constants.EventType;
import kd.isc.kem.common.constants.LogStatus;
import kd.isc.kem.common.constants.Retry;
import kd.isc.kem.common.exception.KemException;
import kd.isc.kem.core.event.EventServiceImpl;
import kd.isc.kem.core.event.KemEventFactory;
import kd.isc.kem.core.subscribe.definition.TargetDefinition;
import kd.isc.kem.core.subscribe.definition.TargetExecuteDefinition;
import kd.isc.kem.core.subscribe.definition.TargetForEachDefinition;
import kd.isc.kem.core.subscribe.handler.LogHandler;
import kd.isc.kem.core.subscribe.model.SubscribeInfo;
import kd.isc.kem.core.subscribe.model.SubscriberContext;
import kd.isc.kem.core.subscribe.model.TargetResult;
import kd.isc.kem.core.subscribe.model.TargetRetryModel;

class SubscriberManagerTest {

    private long ds;
    private long event;

    @BeforeEach
    void setUp() {
        ds = TestData.dataSource(TestData.id(), "1");
        event = TestData.event("EV" + TestData.id(), EventType.SDK, "1");
        // Parent 0 makes amount a top-level field, the one the conditions and scripts below
        // compare.
        TestData.field(event, 0, "amount", "integer", false, "1");
    }

    /**
     * Each call makes a separate subscription on this test's event and data source, so one test
     * can hold several independent runs.
     */
    private long sub() {
        return TestData.subscription(event, ds, "B", "1", Retry.NO_RETRY, "1");
    }

    /**
     * The new id is both the instance id handed to execute and the flogid that log() and node()
     * query; callers read the logs right after, so they rely on execute having written them before
     * it returns.
     */
    private long run(long sub, Object amount) {
        long inst = TestData.id();
        SubscriberManager.execute(inst, new SubscribeInfo(inst, sub, 0L, "S" + sub,
                EventServiceImpl.getEvent(event, ds, Collections.singletonMap("amount", amount)), new Date(), "req"));
        return inst;
    }

    private static String log(long inst) {
        return TestData.one("select fstatus from t_kem_log where flogid = ?", inst);
    }

    private static String node(long inst, int type, String column) {
        // Only the fixed column names used here go into the SQL; the node type is bound as a
        // string, like the literal '4' used below.
        return TestData.one("select " + column + " from t_kem_nodelog where flogid = ? and fnodetype = ?", inst, String.valueOf(type));
    }

    @Test
    void publishedEventRunsSourceFilterAndTargetWithTheirLogs() {
        long sub = sub();
        long flow = TestData.flow("F");
        TestData.pbcTarget(sub, flow);
        // Amount 10 passes both this condition (10 > 5) and the match script set below (10 < 20),
        // so the run can reach the target.
        TestData.condition(sub, "", "amount", "gt", "5", "", null);
        TestData.sql("update t_kem_sub set fmatchscript_tag = ? where fid = ?", "notEmpty(amount) && amount < 20", sub);
        long inst = KemEventFactory.getEventService()
                .publishBySubId(sub, Collections.singletonMap("amount", "10")).get(0).getSubInstanceId();
        // Unlike the tests that use run(), this one polls the log until it shows status 1 instead
        // of reading it once.
        TestData.waitFor("a successful run", () -> "1".equals(log(inst)));
        // The log nodes record the source (output only) and the filter; the SDK data came formatted.
        assertEquals("1", node(inst, 1, "fstatus"));
        assertEquals("", node(inst, 1, "finput_tag"));
        assertTrue(node(inst, 1, "foutput_tag").contains("{\"amount\":10}"));
        assertEquals("1", node(inst, 3, "fstatus"));
        assertEquals("{\"amount\":10}", node(inst, 3, "finput_tag"));
        // The target started its flow with the event data and logged what it sent and got.
        assertEquals("1", node(inst, 4, "fstatus"));
        assertEquals("{\"amount\":10}", node(inst, 4, "finput_tag"));
        assertTrue(node(inst, 4, "foutput_tag").contains("\"flowNumber\":\"F\""));
        assertEquals("{\"amount\":10}", TestData.one("select finput from t_pbc_flow_inst where fflowdefid = ?", flow));
    }

    @Test
    void falseFilterIgnoresTheTargets() {
        long sub = sub();
        long flow = TestData.flow("F");
        TestData.pbcTarget(sub, flow);
        TestData.condition(sub, "", "amount", "gt", "5", "", null);
        // 3 fails amount > 5, so the run ends in status 4, no target node is logged and no flow
        // instance starts.
        long inst = run(sub, 3);
        assertEquals("4", log(inst));
        assertTrue(node(inst, 3, "foutput_tag").contains("\"status\":false"));
        assertNull(node(inst, 4, "fstatus"));
        assertEquals(0, TestData.count("select count(*) from t_pbc_flow_inst where fflowdefid = ?", flow));
    }

    @Test
    void scriptErrorFailsTheFilterNodeAndTheRun() {
        long sub = sub();
        TestData.pbcTarget(sub, TestData.flow("F"));
        TestData.sql("update t_kem_sub set fmatchscript_tag = ? where fid = ?", "nosuch.x > 1", sub);
        assertThrows(KemException.class, () -> run(sub, 10));
        // The unknown name makes the run throw out of run(), so no instance id comes back and the
        // log is found by subscription instead.
        long inst = Long.parseLong(TestData.one("select flogid from t_kem_log where fsubid = ?", sub));
        assertEquals("3", log(inst));
        assertEquals("2", node(inst, 3, "fstatus"));
        assertTrue(node(inst, 3, "fmessage").contains("nosuch.x > 1"));
        assertNull(node(inst, 4, "fstatus"));
    }

    @Test
    void failingTargetAmongPassingOnesGivesPartialSuccess() {
        long sub = sub();
        long flow = TestData.flow("F");
        TestData.pbcTarget(sub, flow);
        // A fresh id names a flow that does not exist, so this middle target fails while the two
        // around it, on the real flow, still start it twice.
        long bad = TestData.pbcTarget(sub, TestData.id());
        TestData.pbcTarget(sub, flow);
        long inst = run(sub, 1);
        assertEquals("2", log(inst));
        assertEquals(2, TestData.count("select count(*) from t_pbc_flow_inst where fflowdefid = ?", flow));
        assertEquals(2, TestData.count("select count(*) from t_kem_nodelog where flogid = ? and fnodetype = '4' and fstatus = '1'", inst));
        assertEquals("2", TestData.one("select fstatus from t_kem_nodelog where flogid = ? and fnodeid = ?", inst, bad));
        assertEquals("pbc.flow.notfound", TestData.one("select ferrorcode from t_kem_nodelog where flogid = ? and fnodeid = ?", inst, bad));
        // A run whose first target fails ends Fail.
        long sub2 = sub();
        TestData.pbcTarget(sub2, TestData.id());
        assertEquals("3", log(run(sub2, 1)));
        // So does one whose first entry is skipped (no result) and whose next target fails.
        long sub3 = sub();
        long skipped = TestData.pbcTarget(sub3, flow);
        TestData.pbcTarget(sub3, TestData.id());
        long inst3 = TestData.id();
        // This third case builds the target step itself so doExecute can be overridden; the log is
        // opened as Prepare first, since the status read at the end comes from that log row.
        SubscribeInfo info = new SubscribeInfo(inst3, sub3, 0L, "S" + sub3,
                EventServiceImpl.getEvent(event, ds, Collections.singletonMap("amount", 1)), new Date(), "req");
        LogHandler.initLog(inst3, info, LogStatus.Prepare, null);
        new TargetExecuteDefinition(new TargetDefinition(new SubscriberContext(info)), new TargetForEachDefinition() {
            @Override
            public TargetResult doExecute(DynamicObject row, SubscriberContext ctx, TargetRetryModel retryModel) {
                // The target row whose id pbcTarget returned as skipped yields no result; every
                // other row runs as usual.
                return row.getLong("id") == skipped ? null : super.doExecute(row, ctx, retryModel);
            }
        }).endTarget();
        assertEquals("3", log(inst3));
    }
}
