/*
 * Consumes cron queue messages by first re-publishing a copy of the message for the next cron fire
 * time, then running the current occurrence. Publishing happens before execution, so a failing run
 * does not stop the chain; publish success or failure is only recorded in trigger statistics. The
 * current message's SubscribeInfo is then executed, acked, counted out of the queue and its
 * sub-instance id written back to the queue row. Any failure in that second stage is logged and
 * the message is discarded with the exception text.
 */
package kd.isc.kem.core.queue.consumer;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.kem.common.model.JsonHashMap;
import kd.isc.kem.common.util.RequestContextUtil;
import kd.isc.kem.common.util.SerializationUtils;
import kd.isc.kem.core.event.CronEvent;
import kd.isc.kem.core.event.Event;
import kd.isc.kem.core.queue.KemQueueAcker;
import kd.isc.kem.core.queue.KemQueueConsumer;
import kd.isc.kem.core.queue.KemQueueFactory;
import kd.isc.kem.core.queue.KemQueuePriority;
import kd.isc.kem.core.queue.KemQueueType;
import kd.isc.kem.core.queue.impl.db.KemDbQueueSaver;
import kd.isc.kem.core.statdata.KemStatService;
import kd.isc.kem.core.subscribe.SubscriberManager;
import kd.isc.kem.core.subscribe.handler.LogHandler;
import kd.isc.kem.core.subscribe.model.SubscribeInfo;
import kd.isc.kem.core.task.KemCronJobUtil;

public class CronConsumer implements KemQueueConsumer<CronEvent> {

    private static Log logger = LogFactory.getLog(CronConsumer.class);

    @Override
    public void onMessage(CronEvent msg, long msgId, boolean resend, KemQueueAcker acker) {

        try {
            // publishCron replaces the subInfo and scheduleTime of the object it receives, so it
            // works on the clone to leave msg's own SubscribeInfo in place for the execution step
            // below.
            CronEvent newMsg = SerializationUtils.clone(msg);
            publishCron(newMsg);
            // The second argument is 1 on success and the third is 1 on failure; a failed publish
            // is only counted, not logged or rethrown, so the current run still executes.
            KemStatService.getInstance().collectTriggerCount(1, 1, 0);
        } catch (Exception e) {
            KemStatService.getInstance().collectTriggerCount(1, 0, 1);
        }

        try {

            SubscribeInfo subscribeInfo = msg.getSubInfo();
            SubscriberManager.execute(msgId, subscribeInfo);
            // Ack only happens when execute returns normally; an exception skips it and goes to
            // discard instead.
            acker.ack(msgId);
            KemStatService.getInstance().outQueue(subscribeInfo,1);

            // save subInstanceId to queue
            if (subscribeInfo != null) {
                // Runs after the ack and is skipped when the message carried no subscription info.
                KemDbQueueSaver.updateSubInstanceId(msgId, subscribeInfo.getSubInstanceId());
            }
        } catch (Exception e) {

            logger.error(CronConsumer.class.getSimpleName(), e);
            acker.discard(msgId, LogHandler.getExMsg(e));
        }
    }


    /**
     * 每次消费完，保证生产下一条数据
     */
    private void publishCron(CronEvent msg) {

        // Only subscriptions in status "B" get a next occurrence; for any other status nothing is
        // published and the cron chain ends here.
        QFilter qFilter = new QFilter("id", "=", msg.getSubId()).and("status", "=", "B");
        if (!QueryServiceHelper.exists("kem_subscribe", qFilter.toArray())) {
            return;
        }
        // The same fresh id is used as both the queue message id and the new sub-instance id.
        long subInstanceId = ID.genLongId();
        Date scheduleTime = KemCronJobUtil.getNextScheduleTime(msg.getCronExpress());
        // 避免执行期间time消耗导致定时不准，防止运行时候直接重复运行
        Date now = new Date();
        long cronMinInterval = 30000L;
        // Example: if the next fire time is 10 000 ms away (less than 30 000), the schedule is
        // moved to now + 30 000 ms, so a run that overlaps its own next slot is not queued to fire
        // immediately.
        if (scheduleTime.getTime() - now.getTime() < cronMinInterval) {
            scheduleTime = new Date(now.getTime()+cronMinInterval);
        }

        Event event = msg.getSubInfo().getEvent();
        if(event!=null && event.getData() != null) {
            JsonHashMap jsonEventData = event.getData();
            // The event's data map is updated in place, so the published event carries its own
            // scheduleTime.
            jsonEventData.put("scheduleTime", scheduleTime);
        }
        String requestId = RequestContextUtil.getRequestId(RequestContext.get());
        // The new SubscribeInfo keeps the subscription ids and number but gets the new instance
        // id, the adjusted time and the current request id.
        SubscribeInfo subInfo = new SubscribeInfo(subInstanceId, msg.getSubId(), msg.getSrcSubId(), msg.getSubNumber(), event, scheduleTime, requestId);
        msg.setSubInfo(subInfo);
        msg.setScheduleTime(scheduleTime);
        String queueName = "KemCronEvent";
        // The remark reads "eventNumber:scheduleTime", or is empty when there is no event.
        String remark = event != null ? event.getEventNumber() + ":" + scheduleTime : "";
        // Published as a Cron item with deliveryCount 1; the database queue then checks the
        // message's isPub flag before storing it.
        KemQueueFactory.getQueue(queueName).publish(subInstanceId, queueName, KemQueueType.Cron, KemQueuePriority.Normal, scheduleTime, 1,
                msg, msg.getSubId(), subInstanceId, remark, requestId);
    }


}
