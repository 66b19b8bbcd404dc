/*
 * Tests retries of a subscription's targets. Publishes go through the event service and wait until
 * the main log reaches an expected status. A target whose flow id has no flow definition fails,
 * and addFlow inserts the definition so later attempts succeed. The tests cover automatic retries
 * queued as delayed action rows and run by ActionConsumer, manual retryTarget calls that recompute
 * the main log status, the cases where a manual retry is refused, and retrySub starting new
 * instances.
 */
package kd.isc.kem.core.subscribe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.isc.kem.TestData;
import kd.isc.kem.common.constants.EventType;
import kd.isc.kem.common.constants.Retry;
import kd.isc.kem.common.exception.KemException;
import kd.isc.kem.common.model.JsonHashMap;
import kd.isc.kem.common.util.JacksonUtil;
import kd.isc.kem.core.event.KemEventFactory;
import kd.isc.kem.core.queue.consumer.ActionConsumer;
import kd.isc.kem.core.queue.impl.db.KemDbQueueAcker;
import kd.isc.kem.core.queue.impl.db.KemDbQueueSaver;
import kd.isc.kem.core.subscribe.model.NodeOutput;
import kd.isc.kem.core.subscribe.model.TargetRetryModel;

class SubscriberManagerRetryTest {

    /**
     * Node logs of type '4' are the target attempts for one instance.
     */
    private static final String TARGET_LOGS = "select count(*) from t_kem_nodelog where flogid = ? and fnodetype = '4'";
    /**
     * Waiting action rows of a subscription; ftype '3' is what the automatic retries below queue.
     */
    private static final String ACTIONS = "select fid from t_kem_queue where fsubid = ? and ftype = '3' and fstatus = 'C1'";

    private final Map<String, Object> data = Collections.singletonMap("code", "A1");
    private final NodeOutput source = NodeOutput.of(true, new JsonHashMap(data));

    private static long subscription(Retry retry) {
        long eventId = TestData.event("EVT" + TestData.id(), EventType.SDK, "1");
        return TestData.subscription(eventId, TestData.dataSource(TestData.id(), "1"), "B", "1", retry, "1");
    }

    /** Publishes through the event service and waits for the queue's run to end in endStatus. */
    private long publish(long subId, String requestId, String endStatus) {
        long inst = KemEventFactory.getEventService().publishBySubId(subId, data, requestId).get(0).getSubInstanceId();
        // waitFor polls the condition, so the test goes on only once the queued run has set the
        // final log status.
        TestData.waitFor("log status " + endStatus, () -> endStatus.equals(logStatus(inst)));
        return inst;
    }

    private static String logStatus(long inst) {
        return TestData.one("select fstatus from t_kem_log where flogid = ?", inst);
    }

    private static void addFlow(long flowId) {
        TestData.sql("insert into t_pbc_flow_def (fid, fnumber, fname, fcomment) values (?, ?, ?, ?)", flowId, "F" + flowId, "flow", "");
    }

    @Test
    void automaticRetryQueuesDelayedActionsUntilTheLastAttempt() {
        long subId = subscription(Retry.RETRIES_3);
        long flowId = TestData.id();
        long targetId = TestData.pbcTarget(subId, flowId);
        long inst = publish(subId, "REQ-A", "3");
        TargetRetryModel model = null;
        // Expected gaps in seconds between queuing and due time, doubling each time; the check
        // allows 11 s either way.
        int[] delays = {60, 120, 240};
        for (int i = 0; i < delays.length; i++) {
            long msgId = Long.parseLong(TestData.one(ACTIONS, subId));
            int delay = TestData.count("select datediff(second, fcreatetime, fscheduletime) from t_kem_queue where fid = ?", msgId);
            assertTrue(Math.abs(delay - delays[i]) <= 11, "delay " + delay);
            model = JacksonUtil.readValue(TestData.one("select fdata from t_kem_queue where fid = ?", msgId), TargetRetryModel.class);
            // Retry numbers start at 2, since the first attempt was the publish's own run.
            assertEquals(i + 2, model.getRetrySeq());
            assertEquals(targetId, model.getTargetId());
            assertEquals(inst, model.getInfo().getSubInstanceId());
            assertEquals("REQ-A", model.getInfo().getRequestId());
            // As the loader does: claim the row (R1), then hand the model to the Action consumer.
            KemDbQueueSaver.setRunning(msgId, TestData.id());
            new ActionConsumer().onMessage(model, msgId, true, new KemDbQueueAcker());
            assertEquals("F1", TestData.one("select fstatus from t_kem_queue where fid = ?", msgId));
        }
        // After the third retry nothing is queued, and four failed automatic attempts are logged:
        // the run plus three retries.
        assertNull(TestData.one(ACTIONS, subId));
        assertEquals(4, TestData.count(TARGET_LOGS + " and fstatus = '2' and fretrytype = '0'", inst));
        addFlow(flowId);
        // With the flow now defined, retrying from the last model succeeds and the main log
        // changes to status 1.
        SubscriberManager.retryTarget(model, true);
        assertEquals("1", logStatus(inst));
    }

    @Test
    void manualRetryRunsTheTargetAgainAndRecomputesTheMainLog() {
        long subId = subscription(Retry.NO_RETRY);
        long flowId = TestData.id();
        long failing = TestData.pbcTarget(subId, flowId);
        // A second target with an existing flow succeeds, so the first run ends with status 2.
        TestData.pbcTarget(subId, TestData.flow("F" + subId));
        long inst = publish(subId, "REQ-M", "2");
        // NO_RETRY queues no action rows.
        assertEquals(0, TestData.count("select count(*) from t_kem_queue where fsubid = ? and ftype = '3'", subId));
        // Fails again: the run alone would say Fail, but one of the two targets has succeeded.
        SubscriberManager.retryTarget(inst, subId, source, failing, 1);
        assertEquals("2", logStatus(inst));
        addFlow(flowId);
        SubscriberManager.retryTarget(inst, subId, source, failing, 1);
        assertEquals("1", logStatus(inst));
        // A manual attempt, under the request id found in the node log.
        assertEquals(1, TestData.count(TARGET_LOGS + " and fnodeid = ? and fstatus = '1' and fretrytype = '1' and frequestid = 'REQ-M'",
                inst, failing));
    }

    @Test
    void manualRetryIsRefusedWhileQueuedWhenSucceededAndWhenTheTargetIsGone() {
        long subId = subscription(Retry.RETRIES_3);
        long flowId = TestData.id();
        long first = TestData.pbcTarget(subId, flowId);
        long second = TestData.pbcTarget(subId, TestData.id());
        long inst = publish(subId, null, "3");
        // Each target's action row is found by its remark, "target " followed by the target id.
        String firstAction = TestData.one(ACTIONS + " and fremark = ?", subId, "target " + first);
        String secondAction = TestData.one(ACTIONS + " and fremark = ?", subId, "target " + second);
        addFlow(flowId);
        // The retry is refused while the target's own action row waits, then while it runs (R1),
        // then after the retry succeeds, and last for a target deleted from t_kem_sub_target.
        refused(inst, subId, first);
        TestData.sql("update t_kem_queue set fstatus = 'R1' where fid = ?", Long.parseLong(firstAction));
        refused(inst, subId, first);
        // The other target's waiting row does not block this one.
        TestData.sql("update t_kem_queue set fstatus = 'F1' where fid = ?", Long.parseLong(firstAction));
        // With its own row finished and the flow defined, the retry goes through even though the
        // second target's row still waits.
        SubscriberManager.retryTarget(inst, subId, source, first, 1);
        refused(inst, subId, first);
        TestData.sql("update t_kem_queue set fstatus = 'F1' where fid = ?", Long.parseLong(secondAction));
        TestData.sql("delete from t_kem_sub_target where fentryid = ?", second);
        refused(inst, subId, second);
    }

    private void refused(long inst, long subId, long targetId) {
        // A refusal must not write a target node log, so the count is the same before and after.
        int before = TestData.count(TARGET_LOGS, inst);
        assertThrows(KemException.class, () -> SubscriberManager.retryTarget(inst, subId, source, targetId, 1));
        assertEquals(before, TestData.count(TARGET_LOGS, inst));
    }

    @Test
    void retrySubRunsANewInstanceOfAPublishedOrDisabledSubscription() {
        long subId = subscription(Retry.NO_RETRY);
        TestData.pbcTarget(subId, TestData.flow("F" + subId));
        // The first retry runs on the subscription as created; the update below then marks it F
        // and disabled, and retrySub still runs.
        SubscriberManager.retrySub(subId, source);
        TestData.sql("update t_kem_sub set fstatus = 'F', fenable = '0' where fid = ?", subId);
        SubscriberManager.retrySub(subId, source, "REQ-S");
        // Two distinct successful log ids show that each retrySub started a new instance.
        assertEquals(2, TestData.count("select count(distinct flogid) from t_kem_log where fsubid = ? and fstatus = '1'", subId));
        assertEquals(1, TestData.count("select count(*) from t_kem_log where fsubid = ? and frequestid = 'REQ-S'", subId));
        TestData.sql("update t_kem_sub set fstatus = 'A' where fid = ?", subId);
        // Status A is refused.
        assertThrows(KemException.class, () -> SubscriberManager.retrySub(subId, source));
    }
}
