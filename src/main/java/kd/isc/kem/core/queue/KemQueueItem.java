/*
 * A mutable bean carrying one queue row. KemQueueWorkerMgr reads its type to pick a consumer and
 * its id when logging a failure, and the executor receives the whole item. Only subInstanceId is a
 * boxed Long, so it alone can be null. subInstanceId and queueTag have setters but no getters
 * here.
 */
package kd.isc.kem.core.queue;

import java.util.Date;

/**
 * One row of the queue.
 */
public class KemQueueItem {

    /**
     * The message id, by which acks, discards and loader notifications address the item.
     */
    private long id;
    /**
     * Chooses the consumer: Event, Cron or Action; any other value, null included, gets an
     * EmptyConsumer.
     */
    private KemQueueType type;
    private String queue;
    private String data;
    /**
     * One of C1 waiting, R1 running, E1 failed, T1 ended and F1 finished. An ack in the database
     * queue moves only R1 to F1.
     */
    private KemQueueItemStatus status;
    private Date scheduleTime;
    private KemQueuePriority priority;
    /**
     * Number of deliveries, passed in when the item is published.
     */
    private int deliveryCount;
    private long subId;
    /** Null while the queue row has none (KemDbQueueSaver.add does not write it). */
    private Long subInstanceId;
    private String remark;
    private String errMsg;
    /**
     * The publishing user's id and name, stored as JSON in t_kem_queue.fctx.
     */
    private KemQueueRequestContext requestContext;
    private String requestId;
    private String queueTag;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public KemQueueType getType() {
        return type;
    }

    public void setType(KemQueueType type) {
        this.type = type;
    }

    public String getQueue() {
        return queue;
    }

    public void setQueue(String queue) {
        this.queue = queue;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public KemQueueItemStatus getStatus() {
        return status;
    }

    public void setStatus(KemQueueItemStatus status) {
        this.status = status;
    }

    public Date getScheduleTime() {
        return scheduleTime;
    }

    public void setScheduleTime(Date scheduleTime) {
        this.scheduleTime = scheduleTime;
    }

    public KemQueuePriority getPriority() {
        return priority;
    }

    public void setPriority(KemQueuePriority priority) {
        this.priority = priority;
    }

    public int getDeliveryCount() {
        return deliveryCount;
    }

    public void setDeliveryCount(int deliveryCount) {
        this.deliveryCount = deliveryCount;
    }

    public long getSubId() {
        return subId;
    }

    public void setSubId(long subId) {
        this.subId = subId;
    }

    public void setSubInstanceId(Long subInstanceId) {
        this.subInstanceId = subInstanceId;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public KemQueueRequestContext getRequestContext() {
        return requestContext;
    }

    public void setRequestContext(KemQueueRequestContext requestContext) {
        this.requestContext = requestContext;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public void setQueueTag(String queueTag) {
        this.queueTag = queueTag;
    }
}
