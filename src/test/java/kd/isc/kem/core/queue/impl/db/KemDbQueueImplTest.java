/*
 * Tests the two ways of removing queue rows, using the put and col helpers from the loader test.
 * deleteBySubId ends only the subscription's waiting rows, marking them T1 with a message, and
 * leaves its running row and other subscriptions' rows alone. deleteByMsgId then ends the running
 * row as well.
 */
package kd.isc.kem.core.queue.impl.db;

import static kd.isc.kem.core.queue.impl.db.KemDbQueueLoaderTest.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.isc.kem.TestData;
import kd.isc.kem.core.queue.*;

class KemDbQueueImplTest {

    @Test
    void deleteBySubIdEndsWaitingRowsAndDeleteByMsgIdAnyRow() {
        KemQueue queue = KemQueueFactory.getQueue("test");
        long sub = TestData.id();
        long other = TestData.id();
        // Each row is due in an hour, so no loader claims it while the test runs.
        long waiting = put(KemQueueType.Action, "x", sub, 3600000);
        long running = put(KemQueueType.Action, "x", sub, 3600000);
        long otherSub = put(KemQueueType.Action, "x", other, 3600000);
        // Marks the row R1, as a loader's claim would, so deleteBySubId must skip it.
        KemDbQueueSaver.setRunning(running, 1L);

        queue.deleteBySubId(sub);
        assertEquals("T1 sub is disabled", col("concat(fstatus, ' ', ferrmsg)", waiting));
        assertEquals("R1", col("fstatus", running));
        assertEquals("C1", col("fstatus", otherSub));

        queue.deleteByMsgId(running);
        assertEquals("T1 --", col("concat(fstatus, ' ', ferrmsg)", running));
    }
}
