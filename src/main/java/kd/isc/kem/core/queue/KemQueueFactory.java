package kd.isc.kem.core.queue;

import kd.isc.kem.core.queue.impl.db.KemDbQueueImpl;
import kd.isc.kem.core.queue.impl.db.KemDbQueueMgr;

public class KemQueueFactory {

    private KemQueueFactory() {
    }

    public static KemQueue getQueue(String queueName) {
        return new KemDbQueueImpl(queueName);
    }

    /**
     * The host's boot call: starts the loader of the current account when a subscription is
     * enabled and published.
     */
    public static void start() {
        if (KemDbQueueMgr.getKemEnabled()) {
            KemDbQueueMgr.getLoader();
        }
    }
}
