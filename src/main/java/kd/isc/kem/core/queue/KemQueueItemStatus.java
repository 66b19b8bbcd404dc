package kd.isc.kem.core.queue;

/**
 * Status of a queue item, stored by name: C1 waiting, R1 running, E1 failed, T1 ended (cancelled
 * or timed out), F1 finished.
 */
public enum KemQueueItemStatus {
    C1, R1, E1, T1, F1
}
