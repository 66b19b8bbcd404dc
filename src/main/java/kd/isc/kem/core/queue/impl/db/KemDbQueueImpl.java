/*
 * Database-backed queue. publish validates the message, serializes it into a KemQueueItem with
 * status C1 and the publishing user's id and name, saves it through KemDbQueueSaver and then
 * notifies KemDbQueueNotifier. A Cron message whose isPub flag is false is not stored; instead
 * every queue row of that subscription is removed. The delete methods pass straight through to the
 * saver, by message id or by subscription id.
 */
package kd.isc.kem.core.queue.impl.db;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.id.ID;
import kd.isc.kem.common.exception.KemCommonError;
import kd.isc.kem.common.exception.KemException;
import kd.isc.kem.common.util.JacksonUtil;
import kd.isc.kem.core.event.CronEvent;
import kd.isc.kem.core.queue.KemQueue;
import kd.isc.kem.core.queue.KemQueueItem;
import kd.isc.kem.core.queue.KemQueueItemStatus;
import kd.isc.kem.core.queue.KemQueuePriority;
import kd.isc.kem.core.queue.KemQueueRequestContext;
import kd.isc.kem.core.queue.KemQueueType;

/**
 * 数据库队列的实现
 */
public class KemDbQueueImpl implements KemQueue {


    /**
     * Set at construction; publish writes the queue argument into the item, not this field.
     */
    private String name;

    public String getName() {
        return name;
    }

    public KemDbQueueImpl(String name) {
        this.name = name;
    }

    @Override
    public void publish(long msgId, String queue, KemQueueType type, KemQueuePriority priority, Date scheduleTime, int deliveryCount, Object msg, long subId, long subInstanceId, String remark) {
        // Overload without a request id; the stored item gets a null requestId.
        publish(msgId, queue, type, priority, scheduleTime, deliveryCount, msg, subId, subInstanceId, remark,null);
    }

    @Override
    public void publish(long msgId, String queue, KemQueueType type, KemQueuePriority priority, Date scheduleTime, int deliveryCount, Object msg, long subId, long subInstanceId, String remark, String requestId) {
        // Rejects a null message, a non-positive msgId or subId, or a missing type with a
        // KemException.
        if (msg == null || msgId <= 0 || type == null || subId <= 0) {
            throw new KemException(KemCommonError.CommonError, new Object[]{"Push msg to queue: msg or subId cannot be null."});
        }

        boolean isPubToQueue = true;
        if (type == KemQueueType.Cron) {
            // For Cron items the message must be a CronEvent, otherwise this cast throws
            // ClassCastException.
            isPubToQueue = ((CronEvent) msg).isPub();
        }
        if (isPubToQueue) {
            KemQueueItem item = buildKemQueueItem(msgId, queue, type, priority, scheduleTime, deliveryCount, msg, subId, subInstanceId, remark,requestId);
            // The row is saved first and the notifier is told about it afterwards.
            KemDbQueueSaver.add(item);
            KemDbQueueNotifier.notify(item);
        } else {
            // 定时订阅如果没发布事件，则需要清除该订阅在队列中的数据
            KemDbQueueSaver.removeBySubId(subId);
        }
    }

    private KemQueueItem buildKemQueueItem(long msgId, String queue, KemQueueType type, KemQueuePriority priority, Date scheduleTime, int deliveryCount, Object msg, long subId, long subInstanceId, String remark,String requestId) {
        KemQueueItem item = new KemQueueItem();
        if (msgId <= 0) {
            msgId = ID.genLongId();
        }
        item.setId(msgId);
        item.setType(type);
        item.setQueue(queue);
        // Strings are stored as they are; other objects are stored as Jackson JSON, which the
        // loader reads back according to the item type.
        if (msg instanceof String) {
            item.setData((String) msg);
        } else {
            item.setData(JacksonUtil.writeValueAsString(msg));
        }
        // C1 is the status the loader selects, so the item becomes loadable once its schedule time
        // is reached.
        item.setStatus(KemQueueItemStatus.C1);
        item.setScheduleTime(scheduleTime);
        item.setPriority(priority);
        item.setDeliveryCount(deliveryCount);
        item.setSubId(subId);
        item.setSubInstanceId(subInstanceId);
        item.setRemark(remark);
        item.setErrMsg("");
        // Only the publishing user's id and name are kept; the loader restores them on a consuming
        // thread that has no current user.
        KemQueueRequestContext rc = new KemQueueRequestContext();
        rc.setUserId(RequestContext.get().getUserId());
        rc.setUserName(RequestContext.get().getUserName());
        item.setRequestContext(rc);
        item.setRequestId(requestId);
        return item;
    }

    @Override
    public void deleteByMsgId(long msgId) {
        KemDbQueueSaver.deleteByMsgId(msgId);
    }

    @Override
    public void deleteBySubId(long subId) {
        KemDbQueueSaver.removeBySubId(subId);
    }

}
