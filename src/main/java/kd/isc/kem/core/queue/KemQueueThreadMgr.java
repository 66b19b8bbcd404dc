package kd.isc.kem.core.queue;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.kem.core.config.ConfigMgr;

/**
 * Scheduler of the queue's background tasks (loader, heartbeat, checkers).
 */
public class KemQueueThreadMgr {

    private static final Log LOG = LogFactory.getLog(KemQueueThreadMgr.class);

    public static final KemQueueThreadMgr MAIN = new KemQueueThreadMgr("kem-queue-main", ConfigMgr.MAX_MAIN_THREAD);

    private final ScheduledThreadPoolExecutor executor;
    /** The pending (not yet started) run of each task. */
    private final Map<Runnable, Planned> pending = new ConcurrentHashMap<>();

    private KemQueueThreadMgr(String name, int threads) {
        AtomicInteger seq = new AtomicInteger();
        executor = new ScheduledThreadPoolExecutor(threads, r -> {
            Thread t = new Thread(r, name + "-" + seq.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
        executor.setRemoveOnCancelPolicy(true);
    }

    /**
     * Runs the task once after delaySeconds; returns the planned time in ms.
     */
    public synchronized long submit(Runnable task, int delaySeconds) {
        Planned planned = new Planned(task, System.currentTimeMillis() + delaySeconds * 1000L);
        pending.put(task, planned);
        planned.future = executor.schedule(planned, delaySeconds, TimeUnit.SECONDS);
        return planned.at;
    }

    /**
     * Brings the task's pending run forward to delaySeconds from now. Nothing happens when the
     * task has no pending run (for example it is running) or the run is due sooner already.
     */
    public synchronized void runAhead(Runnable task, int delaySeconds) {
        Planned planned = pending.get(task);
        if (planned != null && planned.at > System.currentTimeMillis() + delaySeconds * 1000L
                && planned.future.cancel(false)) {
            pending.remove(task, planned);
            submit(task, delaySeconds);
        }
    }

    private final class Planned implements Runnable {
        private final Runnable task;
        private final Runnable wrapped;
        private final long at;
        private ScheduledFuture<?> future;

        Planned(Runnable task, long at) {
            this.task = task;
            this.wrapped = KemQueueUtil.inAccountOfCaller(task);
            this.at = at;
        }

        @Override
        public void run() {
            pending.remove(task, this);
            try {
                wrapped.run();
            } catch (Throwable e) {
                LOG.error("KemQueueThreadMgr: task failed " + task, e);
            }
        }
    }
}
