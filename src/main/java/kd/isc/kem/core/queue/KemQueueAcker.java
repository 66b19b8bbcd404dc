/*
 * Settles a message. In the database queue, ack moves a running item to finished and discard marks
 * it failed with the error text.
 */
package kd.isc.kem.core.queue;

public interface KemQueueAcker {

    void ack(long msgId);

    void discard(long msgId, String errMsg);
}
