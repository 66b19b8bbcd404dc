/*
 * Runs the queue manager's private nested Runnable tasks directly, creating them by name through
 * reflection, and checks their effect on the worker and queue tables. UpdateOnline writes or
 * refreshes the current worker's heartbeat. WorkerChecker removes a worker whose heartbeat is over
 * 30 minutes old and puts its running rows back to C1 with a new instance id. UnackItemChecker
 * ends rows that have been running for over 30 minutes. Rows are made due in an hour and claimed
 * with canHandle, so only the task under test changes them.
 */
package kd.isc.kem.core.queue.impl.db;

import static kd.isc.kem.core.queue.impl.db.KemDbQueueLoaderTest.*;
import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Constructor;
import java.util.Date;

import org.junit.jupiter.api.*;

import kd.bos.context.RequestContext;
import kd.isc.kem.TestData;
import kd.isc.kem.common.util.JacksonUtil;
import kd.isc.kem.core.event.CronEvent;
import kd.isc.kem.core.queue.*;
import kd.isc.kem.core.subscribe.model.SubscribeInfo;

class KemDbQueueMgrTest {

    private final long sub = TestData.id();

    @AfterEach
    void resetContext() {
        RequestContext.create();
    }

    private static void run(String task) throws Exception {
        // A nested class is named Outer$Inner, and a no-argument getDeclaredConstructor finds a
        // constructor only if these are static nested classes, since an inner class's constructor
        // also takes the outer instance.
        Constructor<?> c = Class.forName(KemDbQueueMgr.class.getName() + "$" + task).getDeclaredConstructor();
        c.setAccessible(true);
        ((Runnable) c.newInstance()).run();
    }

    private static Date ago(long minutes) {
        return new Date(System.currentTimeMillis() - minutes * 60000L);
    }

    /** A row due in an hour claimed by the loader. */
    private long claimed(KemDbQueueLoader loader, KemQueueType type, Object msg) {
        KemQueueItem item = new KemQueueItem();
        item.setId(put(type, msg, sub, 3600000));
        // The result is ignored; the call is made only so the row becomes R1 under this loader.
        loader.canHandle(item);
        return item.getId();
    }

    @Test
    void updateOnlineRegistersThenRefreshesTheWorker() throws Exception {
        RequestContext.create().setAccountId("online" + TestData.id());
        long worker = KemDbQueueMgr.getLoader().getId();
        String sql = "select count(*) from t_kem_queue_worker where fid=? and factiveat>=?";
        run("UpdateOnline");
        assertEquals(1, TestData.count(sql, worker, ago(1)));
        // Moving the heartbeat 40 minutes back shows that the second run refreshes an existing
        // row, not only inserts a new one.
        TestData.sql("update t_kem_queue_worker set factiveat=? where fid=?", ago(40), worker);
        run("UpdateOnline");
        assertEquals(1, TestData.count(sql, worker, ago(1)));
    }

    @Test
    void workerCheckerRequeuesADeadWorkersRunningRows() throws Exception {
        RequestContext.create().setAccountId("dead" + TestData.id());
        KemDbQueueLoader dead = KemDbQueueMgr.getLoader();
        run("UpdateOnline");
        long old = TestData.id();
        long event = claimed(dead, KemQueueType.Event, info(old, sub));
        long cron = claimed(dead, KemQueueType.Cron, new CronEvent(sub, sub, "S", "0 0 0 1 1 ?", new Date(), true, info(old, sub)));
        long done = claimed(dead, KemQueueType.Event, info(TestData.id(), sub));
        // The acked row becomes F1 and must not be requeued even though its worker dies.
        new KemDbQueueAcker().ack(done);
        KemDbQueueLoader live = new KemDbQueueLoader();
        // The live worker is registered by hand with a heartbeat 29 minutes old, just inside the
        // 30-minute limit, so its running row must stay.
        TestData.sql("insert into t_kem_queue_worker (fid, fhost, factiveat) values (?, ?, ?)", live.getId(), KemQueueUtil.getHostName(live.getId()), ago(29));
        long running = claimed(live, KemQueueType.Event, info(TestData.id(), sub));
        // A heartbeat 31 minutes old puts the first worker just past the limit.
        TestData.sql("update t_kem_queue_worker set factiveat=? where fid=?", ago(31), dead.getId());

        run("WorkerChecker");
        assertEquals(0, TestData.count("select count(*) from t_kem_queue_worker where fid=?", dead.getId()));
        assertEquals("C1", col("fstatus", event));
        // A requeued row gets a new sub instance id in its data, for event rows and for the info
        // carried inside cron rows.
        assertNotEquals(old, JacksonUtil.readValue(col("fdata", event), SubscribeInfo.class).getSubInstanceId());
        assertEquals("C1", col("fstatus", cron));
        assertNotEquals(old, JacksonUtil.readValue(col("fdata", cron), CronEvent.class).getSubInfo().getSubInstanceId());
        assertEquals("F1", col("fstatus", done));
        assertEquals("R1", col("fstatus", running));
    }

    @Test
    void unackItemCheckerEndsRowsRunningOver30Minutes() throws Exception {
        KemDbQueueLoader loader = new KemDbQueueLoader();
        long stale = claimed(loader, KemQueueType.Event, info(TestData.id(), sub));
        long recent = claimed(loader, KemQueueType.Event, info(TestData.id(), sub));
        // Start times of 31 and 29 minutes ago sit on either side of the 30-minute limit.
        TestData.sql("update t_kem_queue set fstarttime=? where fid=?", ago(31), stale);
        TestData.sql("update t_kem_queue set fstarttime=? where fid=?", ago(29), recent);
        run("UnackItemChecker");
        assertEquals("T1", col("fstatus", stale));
        assertEquals("R1", col("fstatus", recent));
    }
}
