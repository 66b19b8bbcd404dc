/*
 * Runs queue items on a fixed pool of eight daemon threads and counts the items in flight, so
 * callers can check canRun before submitting. submit wraps the work in the caller's account and
 * tenant, lets the executor claim the item first, and then hands it a new consumer chosen by the
 * item's type.
 */
package kd.isc.kem.core.queue;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.kem.core.queue.consumer.ActionConsumer;
import kd.isc.kem.core.queue.consumer.CronConsumer;
import kd.isc.kem.core.queue.consumer.EmptyConsumer;
import kd.isc.kem.core.queue.consumer.EventConsumer;

/**
 * Pool of a fixed number of workers that run queue items.
 */
public class KemQueueWorkerMgr {

    private static final Log LOG = LogFactory.getLog(KemQueueWorkerMgr.class);
    private static final int WORKERS = 8;
    /** Items submitted and not yet finished, waiting ones included. */
    private static final AtomicInteger BUSY = new AtomicInteger();
    private static final ExecutorService POOL;

    static {
        AtomicInteger seq = new AtomicInteger();
        // Core and maximum size are equal and the queue is unbounded, so extra items wait in the
        // queue instead of starting more threads.
        POOL = new ThreadPoolExecutor(WORKERS, WORKERS, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(), r -> {
            Thread t = new Thread(r, "kem-queue-worker-" + seq.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
    }

    private KemQueueWorkerMgr() {
    }

    /**
     * True when a worker is free.
     */
    public static boolean canRun() {
        // BUSY also counts waiting items, so eight submitted items make this false before any of
        // them starts. submit does not check it itself.
        return BUSY.get() < WORKERS;
    }

    /**
     * Runs the item on a worker when the executor claims it.
     */
    public static void submit(KemQueueItem item, KemQueueExecutor executor) {
        // The wrapper is built on the submitting thread, so the worker runs under the caller's
        // account and tenant.
        Runnable task = KemQueueUtil.inAccountOfCaller(() -> {
            if (executor.canHandle(item)) {
                executor.handle(item, consumerOf(item.getType()));
            }
        });
        // Counted before execute so that canRun sees the item at once. The finally or the catch
        // below undoes the count exactly once.
        BUSY.incrementAndGet();
        try {
            POOL.execute(() -> {
                try {
                    task.run();
                } catch (Throwable e) {
                    // Errors are logged with the item id and not rethrown.
                    LOG.error("KemQueueWorkerMgr: item " + item.getId() + " failed", e);
                } finally {
                    BUSY.decrementAndGet();
                }
            });
        } catch (RuntimeException e) {
            BUSY.decrementAndGet();
            throw e;
        }
    }

    /**
     * A fresh consumer for each item; an unknown or null type gets EmptyConsumer.
     */
    private static KemQueueConsumer<?> consumerOf(KemQueueType type) {
        if (type == KemQueueType.Event) {
            return new EventConsumer();
        } else if (type == KemQueueType.Cron) {
            return new CronConsumer();
        } else if (type == KemQueueType.Action) {
            return new ActionConsumer();
        }
        return new EmptyConsumer();
    }
}
