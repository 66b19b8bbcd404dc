/*
 * Consumes event queue messages that carry a SubscribeInfo. For SDK and WebHook events the data is
 * first reshaped against the event's configured data entries from the kem_event entity, then the
 * subscription is executed, the message acked, counted out of the queue, and the sub-instance id
 * stored on the queue row. Any failure, including a formatting error wrapped as KemException, is
 * logged and the message is discarded with its exception text.
 */
package kd.isc.kem.core.queue.consumer;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.kem.common.constants.EventType;
import kd.isc.kem.common.exception.KemException;
import kd.isc.kem.common.model.JsonHashMap;
import kd.isc.kem.common.util.CollectionUtil;
import kd.isc.kem.core.event.Event;
import kd.isc.kem.core.event.operate.SubOperateEventHandler;
import kd.isc.kem.core.exception.KemCoreError;
import kd.isc.kem.core.queue.KemQueueAcker;
import kd.isc.kem.core.queue.KemQueueConsumer;
import kd.isc.kem.core.queue.impl.db.KemDbQueueSaver;
import kd.isc.kem.core.statdata.KemStatService;
import kd.isc.kem.core.subscribe.SubscriberManager;
import kd.isc.kem.core.subscribe.handler.LogHandler;
import kd.isc.kem.core.subscribe.model.SubscribeInfo;

public class EventConsumer implements KemQueueConsumer<SubscribeInfo> {

    private static Log logger = LogFactory.getLog(EventConsumer.class);

    @Override
    public void onMessage(SubscribeInfo subscribeInfo, long msgId, boolean resend, KemQueueAcker acker) {

        try {

            // format data, SDK/WebHook类型事件需要格式化一下数据
            SubscribeInfo newSubscribeInfo;
            // Format errors are wrapped with an "event params format error:" prefix, so the
            // discard reason shows which stage failed.
            try {
                newSubscribeInfo = formatEventData(subscribeInfo);
            } catch (Exception e) {
                throw new KemException(e, KemCoreError.CoreError, new Object[]{"event params format error:" + StringUtil.getMessage(e)});
            }

            SubscriberManager.execute(msgId, newSubscribeInfo);

            // Ack only after execute completes; an exception from execute goes to discard instead.
            acker.ack(msgId);
            KemStatService.getInstance().outQueue(newSubscribeInfo,1);

            // save subInstanceId to queue
            if (subscribeInfo != null) {
                // Uses the original subscribeInfo's instance id; formatEventData copies that same
                // id into any new object, so both give the same value.
                KemDbQueueSaver.updateSubInstanceId(msgId, subscribeInfo.getSubInstanceId());
            }
        } catch (Exception e) {
            logger.error(EventConsumer.class.getSimpleName(), e);
            acker.discard(msgId, LogHandler.getExMsg(e));
        }
    }

    /**
     * 只针对SDK和WebHook类型的事件，进行入参转换处理
     */
    private SubscribeInfo formatEventData(SubscribeInfo subscribeInfo) {
        Event event = subscribeInfo.getEvent();
        JsonHashMap eventData = event.getData();
        // The same instance is returned unchanged when there is no data, for cron events, for
        // types other than SDK and WebHook, or when the event record or its data_entry rows are
        // missing.
        if (CollectionUtil.isEmpty(eventData)) {
            return subscribeInfo;
        }
        //定时类事件不处理
        if (event.isCronEvent()) {
            return subscribeInfo;
        }
        if (event.getEventType() != EventType.SDK && event.getEventType() != EventType.WebHook) {
            return subscribeInfo;
        }
        // The event id is parsed as a Long, so a non-numeric id throws here and is reported as a
        // format error by the caller.
        DynamicObject object = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(event.getEventId()), "kem_event");
        DynamicObjectCollection dataEntry;
        if (object == null || CollectionUtil.isEmpty(dataEntry = object.getDynamicObjectCollection("data_entry"))) {
            return subscribeInfo;
        }

        // data_entry rows are grouped by their pid so getData can walk them from the root level,
        // which is passed as 0L.
        Map<Long, List<DynamicObject>> pidMap = dataEntry.stream().collect(Collectors.groupingBy(it -> it.getLong("pid")));
        Map<String, Object> data = SubOperateEventHandler.getData(eventData, 0L, pidMap, null, event.getEventType());
        // A new Event is built with the same id, number, data source and type but the reshaped
        // data, leaving the original event's data untouched.
        Event newEvent = new Event(event.getEventId(), event.getEventNumber(), event.getDataSourceId(), event.getEventType(), new JsonHashMap(data));
        return new SubscribeInfo(subscribeInfo.getSubInstanceId(), subscribeInfo.getSubId(),
                subscribeInfo.getSrcSubId(), subscribeInfo.getSubNumber(), newEvent, subscribeInfo.getDate(), subscribeInfo.getRequestId());

    }

}
