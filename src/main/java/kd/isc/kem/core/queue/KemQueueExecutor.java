package kd.isc.kem.core.queue;

public interface KemQueueExecutor {

    /**
     * Claims the item for this executor; false when it cannot run it.
     */
    boolean canHandle(KemQueueItem item);

    void handle(KemQueueItem item, KemQueueConsumer<?> consumer);
}
