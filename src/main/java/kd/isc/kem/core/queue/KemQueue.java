/*
 * Declares the queue operations: publishing a message with its type, priority, schedule time,
 * delivery count and subscription, optionally with a request id, and deleting by message id or by
 * subscription id.
 */
package kd.isc.kem.core.queue;

import java.util.Date;

/**
 * A message queue of the module: publishes items and ends waiting ones.
 */
public interface KemQueue {

    void publish(long msgId, String queue, KemQueueType type, KemQueuePriority priority, Date scheduleTime,
                 int deliveryCount, Object msg, long subId, long subInstanceId, String remark);

    void publish(long msgId, String queue, KemQueueType type, KemQueuePriority priority, Date scheduleTime,
                 int deliveryCount, Object msg, long subId, long subInstanceId, String remark, String requestId);

    void deleteByMsgId(long msgId);

    void deleteBySubId(long subId);
}
