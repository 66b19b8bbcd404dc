/*
 * Receives one queue message with its id and resend flag, and settles it through the given acker.
 */
package kd.isc.kem.core.queue;

public interface KemQueueConsumer<T> {

    void onMessage(T msg, long msgId, boolean resend, KemQueueAcker acker);
}
