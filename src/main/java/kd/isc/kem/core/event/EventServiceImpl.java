/*
 * Publishes event data to subscriptions by putting one queue message on the queue for each
 * matching subscription. Entry points resolve an event (by id, number or UUID across a link's data
 * sources), a subscription id or an SDK event number. They check the serialized payload size and
 * then go through publish. publish loads subscriptions from a local cache backed by a query on
 * t_kem_sub, checks the license and enqueues a SubscribeInfo. Failures are thrown as KemException,
 * folded into EventPubInfo entries or wrapped in a failed CustomApiResult, and the custom-event
 * path also writes a trigger log. Cron events go straight to a dedicated queue, timed to the next
 * fire time.
 */
package kd.isc.kem.core.event;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.platform.core.cache.data.DataSource;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.kem.common.constants.ConfigConstant;
import kd.isc.kem.common.constants.Constants;
import kd.isc.kem.common.constants.EventType;
import kd.isc.kem.common.exception.KemCommonError;
import kd.isc.kem.common.exception.KemException;
import kd.isc.kem.common.model.JsonHashMap;
import kd.isc.kem.common.util.CollectionUtil;
import kd.isc.kem.common.util.ConfigHelper;
import kd.isc.kem.common.util.JacksonUtil;
import kd.isc.kem.common.util.KemAssert;
import kd.isc.kem.common.util.KemLicenseUtil;
import kd.isc.kem.common.util.LocalCacheUtil;
import kd.isc.kem.common.util.RequestContextUtil;
import kd.isc.kem.core.log.KemEventTriggerLogHelper;
import kd.isc.kem.core.log.TriggerLogModel;
import kd.isc.kem.core.queue.KemQueueFactory;
import kd.isc.kem.core.queue.KemQueuePriority;
import kd.isc.kem.core.queue.KemQueueType;
import kd.isc.kem.core.subscribe.model.SubscribeInfo;
import kd.isc.kem.core.subscribe.model.SubscribeModel;
import kd.isc.kem.core.task.KemCronJobUtil;
import kd.sdk.annotation.SdkInternal;

@SdkInternal
public class EventServiceImpl implements IEventService {
    // 订阅本地缓存类型
    private final String CACHE_TYPE_SUBLIST = "kem_sub_list";

    /**
     * Entity read by both getEvent overloads and getEventByUUID, always together with an enable =
     * "1" filter.
     */
    private final static String KEM_EVENT_ENTITY = "kem_event";

    private static final Log log = LogFactory.getLog(EventServiceImpl.class);

    @Override
    public List<EventPubInfo> publishByEventId(long eventId, long dataSourceId, Map<String, Object> data) {
        // Overloads without a request id take it from the current RequestContext and delegate, so
        // both forms behave the same.
        return publishByEventId(eventId, dataSourceId, data, RequestContextUtil.getRequestId(RequestContext.get()));
    }

    @Override
    public List<EventPubInfo> publishByEventId(long eventId, long dataSourceId, Map<String, Object> data, String requestId) {

        // The size check runs before any subscription lookup, so an oversized payload fails with
        // TooLarge even when nothing is subscribed; the event id is not validated here, and
        // publish reports a missing subscription instead.
        checkKemDataLength(data);
        return publish(eventId, dataSourceId, 0L, data, requestId);
    }

    @Override
    public List<EventPubInfo> publishByEventNumber(String eventNumber, long dataSourceId, Map<String, Object> data) {
        return publishByEventNumber(eventNumber, dataSourceId, data, RequestContextUtil.getRequestId(RequestContext.get()));
    }

    @Override
    public List<EventPubInfo> publishByEventNumber(String eventNumber, long dataSourceId, Map<String, Object> data, String requestId) {
        // The number is resolved first, so an unknown or disabled event fails with EventNotExists
        // before the size check runs; dataSourceId is not part of the lookup filter, and only the
        // resolved id is used afterwards.
        Event event = getEvent(eventNumber, dataSourceId, data);
        if (event == null) {
            String msg = String.format("Event %s does not exists.", eventNumber);
            throw new KemException(KemCommonError.EventNotExists, msg);
        }
        checkKemDataLength(data);
        return publish(event.getEventId(), dataSourceId, 0L, data, requestId);
    }

    @Override
    public List<EventPubInfo> publishBySubId(long subId, Map<String, Object> data) {
        return publishBySubId(subId, data, RequestContextUtil.getRequestId(RequestContext.get()));
    }

    @Override
    public List<EventPubInfo> publishBySubId(long subId, Map<String, Object> data, String requestId) {
        checkKemDataLength(data);
        // Zero event and data source ids make publish look up by subscription id, and each
        // subscription then supplies its own event data source.
        return publish(0L, 0L, subId, data, requestId);
    }

    @Override
    public CustomApiResult<List<EventPubInfo>> publishByUUID(String eventUUId, long linkId, Map<String, Object> data) {
        return publishByUUID(eventUUId, linkId, data, RequestContextUtil.getRequestId(RequestContext.get()));
    }

    @Override
    public CustomApiResult<List<EventPubInfo>> publishByUUID(String eventUUId, long linkId, Map<String, Object> data, String requestId) {
        try {
            checkKemDataLength(data);
            // 根据连接id找数据源id
            List<DataSource> dataSourceList = DataSource.getAllByDbLink(linkId);
            // Collecting into a Set drops duplicate data source ids, so no data source is
            // published twice.
            Set<Long> dataSourceIds = dataSourceList.stream().map(DataSource::getId).collect(Collectors.toSet());
            List<EventPubInfo> eventPubInfoList = new ArrayList<>();
            if (dataSourceIds.size() > 0) {
                for (Long dsId : dataSourceIds) {
                    // The UUID filter does not depend on dsId, so the same event row is found each
                    // time and only the data source id stamped into the Event changes.
                    Event event = getEventByUUID(eventUUId, dsId, data);
                    if (event != null) {
                        try {
                            List<EventPubInfo> lstPubInfo = publish(event.getEventId(), dsId, 0L, data, requestId);
                            eventPubInfoList.addAll(lstPubInfo);
                        } catch (KemException ex) {
                            // A NotSubscribed result for one data source is ignored so the others
                            // still publish; any other KemException reaches the outer catch and
                            // turns the whole call into a failed result, while messages already
                            // queued for earlier data sources stay queued.
                            if (!KemCommonError.NotSubscribed.getCode().equals(ex.getErrorCode().getCode())) {
                                // 存在订阅
                                throw ex;
                            }
                            // 不存在订阅，忽略
                        }
                    } else {
                        String msg = String.format("Cannot found the event, eventUUID:%s, dataSourceId:%s. ",
                                eventUUId, dsId);
                        // A missing or disabled event is recorded as an entry with the
                        // EventNotExists code and no subscription id instead of being thrown.
                        EventPubInfo pubInfo = new EventPubInfo(0L, null, "", null, "", msg,
                                KemCommonError.EventNotExists.getCode(), dsId);
                        eventPubInfoList.add(pubInfo);
                    }
                }

            } else {
                // A link with no data sources still returns a successful result holding one entry
                // with the EventNotExists code.
                String msg = "DataSourceId cannot be empty.";
                // 数据源id不存在
                EventPubInfo pubInfo = new EventPubInfo(0L, null, "", null, "", msg,
                        KemCommonError.EventNotExists.getCode(), null);
                eventPubInfoList.add(pubInfo);
            }
            return CustomApiResult.success(eventPubInfoList);
        } catch (Exception ex) {
            // Any exception, including TooLarge from the size check, becomes a failed result
            // carrying the exception's error code and message.
            return getExceptionEventPubInfoApiResult(ex, eventUUId);
        }

    }


    @Override
    public List<Map<String, Object>> publishCustomEvent2(String eventNumber, Map<String, Object> data) {
        return publishCustomEvent2(eventNumber, data, null);

    }

    @Override
    public List<Map<String, Object>> publishCustomEvent2(String eventNumber, Map<String, Object> data, String messageId) {
        List<EventPubInfo> list = publishCustomEvent(eventNumber, data, messageId);
        // Converts the entries to plain maps through Jackson, so callers receive only map values
        // and not EventPubInfo objects.
        return JacksonUtil.convertValue(list, new TypeReference<List<Map<String, Object>>>() {
        });
    }

    @Override
    public List<EventPubInfo> publishCustomEvent(String eventNumber, Map<String, Object> data) {
        return publishCustomEvent(eventNumber, data, null);
    }

    @Override
    public List<EventPubInfo> publishCustomEvent(String eventNumber, Map<String, Object> data, String messageId) {
        return publishCustomEvent(eventNumber, data, null, messageId,
                RequestContextUtil.getRequestId(RequestContext.get()));
    }

    /**
     * Publishes an SDK-type event by number to every matching subscription and records a trigger
     * log, once from publishByMulDataSource on success and once from the catch block on failure.
     */
    public List<EventPubInfo> publishCustomEvent(String eventNumber, Map<String, Object> data, Long triggerLogId, String messageId, String requestId) {
        TriggerLogModel model = new TriggerLogModel();
        // This preset link id is only kept in the log when the call fails before subscriptions are
        // found; otherwise it is replaced by the first subscription's link.
        model.setLinkId(896143281933550592L);
        model.setData(data);
        model.setEventType(EventType.SDK);
        model.setMessageId(messageId);
        model.setRequestId(requestId);
        model.setTriggerLogId(triggerLogId);
        try {
            // Checks run in this order: non-empty data, payload size, then non-blank event number;
            // any failure is caught below and logged as a trigger failure.
            KemAssert.notEmpty(data, "data： must not be null");
            checkKemDataLength(data);//对应kem包大小检查
            KemAssert.hasText(eventNumber, "eventNumber： must not be null");
            // Matches published subscriptions (status B) whose enabled SDK-type event has this
            // number and whose event data source has connection type "self".
            QFilter qFilter = new QFilter("status", "=", "B")
                    .and("eventid.number", "=", eventNumber)
                    .and("eventid.eventtype", "=", String.valueOf(EventType.SDK.getCode()))
                    .and("eventid.enable", "=", "1")
                    .and("eventdatasourceid.connection_type", "=", "self");
            DynamicObjectCollection subs = QueryServiceHelper.query("kem_subscribe",
                    "id,number,eventid.id,eventdatasourceid.id,eventdatasourceid.dblink.id",
                    qFilter.toArray());
            if (CollectionUtil.isEmpty(subs)) {
                throw new KemException(KemCommonError.NotSubscribed,
                        ResManager.loadKDString("通过事件编码 {0} 未找到相关订阅，可能原因为事件不存在，未启用或非自定义事件，订阅未发布或来源数据源是非当前账套。", "EventServiceImpl_0", "isc-kem-core", eventNumber));
            }

            // The log's link id and event id come from the first subscription row only, even when
            // several subscriptions from different data sources match.
            model.setLinkId(subs.get(0).getLong("eventdatasourceid.dblink.id"));
            model.setEventId(subs.get(0).getLong("eventid.id"));
            return publishByMulDataSource(eventNumber, subs, model);
        } catch (Throwable e) {
            log.error("EventServiceImpl.publishCustomEvent", e);
            Map<String, Object> ext = new HashMap<>(2);
            ext.put("$EventNumber$", eventNumber);
            ext.put("canretry", true);
            Constants.Meta.KemTriggerLog.Status status = Constants.Meta.KemTriggerLog.Status.F;
            if (e instanceof KemException) {
                KemException kemException = (KemException) e;
                if (kemException.getErrorCode() != null && KemCommonError.NotSubscribed.getCode().equals(kemException.getErrorCode().getCode())) {
                    status = Constants.Meta.KemTriggerLog.Status.I;
                }
            }
            model.setStatus(status);
            model.setEx(e);
            model.setExt(ext);
            model.setAddTriggerCount(1);
            model.setAddSucTriggerCount(0);
            if (Constants.Meta.KemTriggerLog.Status.F == status) {
                model.setAddFailTriggerCount(1);
            } else {
                model.setAddFailTriggerCount(0);
            }
            KemEventTriggerLogHelper.triggerLog2(model);
            // Returns a single entry whose code comes from a KDException, or CommonError for any
            // other throwable.
            return getExceptionEventPubInfo(e, eventNumber);
        }
    }

    /**
     * Publishes each matched subscription separately by its id, so each is checked again and
     * queued on its own before one trigger log covers them all.
     */
    private List<EventPubInfo> publishByMulDataSource(String eventNumber, DynamicObjectCollection subs, TriggerLogModel model) {

        List<EventPubInfo> eventPubInfoList = new ArrayList<>(subs.size());
        for (DynamicObject sub : subs) {
            try {
                // Publishing by subscription id re-reads it through the cache with the enable and
                // status B conditions, so a subscription disabled since the query yields
                // NotSubscribed.
                List<EventPubInfo> lstPubInfo = publish(0L, 0L, sub.getLong("id"), model.getData(), model.getRequestId());
                eventPubInfoList.addAll(lstPubInfo);
            } catch (KemException e) {
                log.error("EventServiceImpl.publishByMulDataSource", e);
                // EventNotExists and NotSubscribed are skipped without an entry; other
                // KemExceptions become an entry with code "publishByMulDataSource", and non-Kem
                // exceptions leave the loop and reach the caller's catch.
                if (KemCommonError.EventNotExists.getCode().equals(e.getErrorCode().getCode())
                        || KemCommonError.NotSubscribed.getCode().equals(e.getErrorCode().getCode())) {
                    continue;
                }
                String msg = String.format("eventNumber:%s, subNumber:%s >>>\r\n %s", eventNumber, sub.getString("number"), StringUtil.getMessage(e));
                EventPubInfo pubInfo = new EventPubInfo(0L, sub.getLong("id"), sub.getString("number"),
                        sub.getLong("eventid.id"), eventNumber, msg,
                        "publishByMulDataSource", sub.getLong("eventdatasourceid.id"));
                eventPubInfoList.add(pubInfo);
            }
        }
        Map<String, Object> ext = new HashMap<>(2);
        ext.put("$EventNumber$", eventNumber);
        ext.put("canretry", true);
        model.setInfoList(eventPubInfoList);
        model.setExt(ext);
        // The log receives the full list, including any error entries added in the loop.
        KemEventTriggerLogHelper.log(model);
        return eventPubInfoList;
    }

    @Override
    public CustomApiResult<List<EventPubInfo>> publishByEventNumberWithApiResult(String eventNumber, long dataSourceId, Map<String, Object> data) {
        return publishByEventNumberWithApiResult(eventNumber, dataSourceId, data, RequestContextUtil.getRequestId(RequestContext.get()));
    }

    @Override
    public CustomApiResult<List<EventPubInfo>> publishByEventNumberWithApiResult(String eventNumber, long dataSourceId,
                                                                                 Map<String, Object> data, String requestId) {
        try {
            // EventNotExists, TooLarge and NotSubscribed from publishByEventNumber all become a
            // failed result here instead of propagating.
            List<EventPubInfo> eventPubInfoList = publishByEventNumber(eventNumber, dataSourceId, data, requestId);
            return CustomApiResult.success(eventPubInfoList);
        } catch (Exception ex) {
            log.error("EventServiceImpl.publishByEventNumberWithApiResult", ex);
            return getExceptionEventPubInfoApiResult(ex, eventNumber);
        }
    }

    @Override
    public List<EventPubInfo> publishCronEvent(long subId, String subNumber, String cronExpress,
                                               Map<String, Object> data, boolean isPub) {
        return publishCronEvent(subId, subNumber, cronExpress, data, isPub, RequestContextUtil.getRequestId(RequestContext.get()));
    }

    @Override
    public List<EventPubInfo> publishCronEvent(long subId, String subNumber, String cronExpress,
                                               Map<String, Object> data, boolean isPub, String requestId) {

        // This id is both the queue message id and the subscription instance id, and it is
        // returned to the caller.
        long subInstanceId = ID.genLongId();
        // The next fire time derived from the cron expression serves as the queue delivery time,
        // the SubscribeInfo time and a payload field.
        Date scheduleTime = KemCronJobUtil.getNextScheduleTime(cronExpress);
        JsonHashMap jsonEventData = new JsonHashMap();
        if (data != null) {
            // The caller's map is copied, and scheduleTime and cronExpress then overwrite any keys
            // of the same name.
            jsonEventData.putAll(data);
        }
        jsonEventData.put("scheduleTime", scheduleTime);
        jsonEventData.put("cronExpress", cronExpress);

        // The cron event is built in memory with id -1 and the fixed number KemCronEvent; it is
        // not loaded from kem_event.
        Event event = new Event(-1L, "KemCronEvent", 1838491180434783232L, EventType.Pool, jsonEventData);
        long srcSubId = subId;
        // srcSubId defaults to subId and is replaced by the first element the cached set yields,
        // but only when an enabled, published subscription with this id exists.
        Set<SubscribeModel> list = getSubListBySubId(subId);
        if (CollectionUtil.notEmpty(list)) {
            srcSubId = new ArrayList<>(list).get(0).getSrcSubId();
        }
        SubscribeInfo subInfo = new SubscribeInfo(subInstanceId, subId, srcSubId, subNumber, event, scheduleTime, requestId);
        CronEvent cronEventData = new CronEvent(subId, srcSubId, subNumber, cronExpress, scheduleTime, isPub, subInfo);
        //直接放入队列
        String queueName = "KemCronEvent";
        // The remark combines the event number and the schedule time, for example "KemCronEvent:"
        // followed by the date's toString form.
        String remark = event.getEventNumber() + ":" + scheduleTime.toString();
        // Published on the KemCronEvent queue as a Cron-type message with normal priority, due at
        // scheduleTime.
        KemQueueFactory.getQueue(queueName).publish(subInstanceId, queueName, KemQueueType.Cron,
                KemQueuePriority.Normal, scheduleTime, 1, cronEventData, subId, subInstanceId, remark, requestId);
        List<EventPubInfo> eventPubInfoList = new ArrayList<>();
        // The single returned entry carries the synthetic event's id and data source, with empty
        // message and error code.
        eventPubInfoList.add(new EventPubInfo(subInstanceId, subId, subNumber, event.getEventId(), "",
                "", "", event.getDataSourceId()));
        return eventPubInfoList;
    }

    @Override
    public void clearCache() {
        // Drops every cached subscription set, including cached empty results, so the next publish
        // queries t_kem_sub again.
        LocalCacheUtil.clear(CACHE_TYPE_SUBLIST);
    }

    ///////////////////////////////////Inner function, start //////////////////////////////////

    private List<EventPubInfo> publish(long eventId, long dataSourceId, long subId, Map<String, Object> data, String requestId) {
        // A non-zero subId selects lookup by subscription; otherwise subscriptions are looked up
        // by event id and data source. Each subscription with an enabled event gets one queued
        // message and one entry. An empty or null set throws NotSubscribed.
        List<EventPubInfo> eventPubInfoList = new ArrayList<>(1);

        Set<SubscribeModel> subList;
        if (subId != 0L) {
            subList = getSubListBySubId(subId);
        } else {
            subList = getSubListByEvent(eventId, dataSourceId);
        }
        if (subList != null && subList.size() > 0) {
            // The license check for each subscription's source type runs before it is queued; if
            // it throws, the loop stops and subscriptions already queued stay queued.
            for (SubscribeModel item : subList) {

                //功能权限判断
                checkLicense(item.getSrcSubType());

                long subInstanceId = ID.genLongId();
                Date date = new Date();
                // The subscription's own event data source is used, not the argument, which
                // matters on the subId path where the argument is 0.
                long subEventDataSourceId = item.getEventDataSourceId();
                // The event is reloaded by the subscription's event id with the enable filter, and
                // each subscription gets its own copy of the payload.
                Event event = getEvent(item.getEventId(), subEventDataSourceId, data);
                if (event != null) {
                    //事件转发
                    SubscribeInfo subInfo = new SubscribeInfo(subInstanceId, item.getSubId(), item.getSrcSubId(),
                            item.getSubNumber(), event, date, requestId);
                    String remark = event.getEventNumber() + ":" + event.getEventType();
                    // The queue is chosen by event number, so different events go to separately
                    // named queues.
                    KemQueueFactory.getQueue(event.getEventNumber()).publish(subInstanceId, event.getEventNumber(),
                            KemQueueType.Event, KemQueuePriority.Normal, date, 1, subInfo,
                            item.getSubId(), subInstanceId, remark, requestId);
                    eventPubInfoList.add(new EventPubInfo(subInstanceId, item.getSubId(), item.getSubNumber(),
                            event.getEventId(), event.getEventNumber(),
                            "", "", subEventDataSourceId));
                } else {
                    String msg = String.format("Cannot found the event, eventId:%s, dataSourceId:%s. ",
                            item.getEventId(), subEventDataSourceId);
                    // A disabled or missing event becomes an EventNotExists entry for this
                    // subscription while the loop continues with the rest.
                    EventPubInfo pubInfo = new EventPubInfo(0L, item.getSubId(), "",
                            item.getEventId(), "", msg,
                            KemCommonError.EventNotExists.getCode(), subEventDataSourceId);
                    eventPubInfoList.add(pubInfo);
                }
            }
        } else {
            String errMsg = "";
            if (subId != 0L) {
                errMsg = String.format("Cannot find the Subscription Data, subId:%s.", subId);
            } else {
                // The event is looked up without data here only to put its number in the message;
                // it is blank when the event is missing or disabled.
                Event event = getEvent(eventId, dataSourceId, null);
                String eventNumber = event != null ? event.getEventNumber() : "";
                errMsg = String.format("Cannot find the Subscription Data, eventNumber:%s, dataSourceId:%s.",
                        eventNumber, dataSourceId);
            }
            throw new KemException(KemCommonError.NotSubscribed, errMsg);
        }
        return eventPubInfoList;
    }

    private void checkKemDataLength(Map<String, Object> data) {
        String value = JacksonUtil.writeValueAsString(data);// 将类型对象data转换回一个字符串
        // The length is counted in bytes of the default charset, so multi-byte characters count
        // more than once; a null serialization counts as 0.
        long objectSize = (value == null) ? 0 : value.getBytes().length;
        int maxSize = ConfigHelper.getKemMaxBodySize();
        // A size equal to the limit passes: with a limit of 1024, 1024 bytes is accepted and 1025
        // throws TooLarge.
        if (objectSize > maxSize) {
            String msg = String.format("The event data size is too long. Only %s bytes are allowed, but the current event data size is %s bytes.",
                    maxSize, objectSize);
            throw new KemException(KemCommonError.TooLarge, msg);
        }
    }

    private List<EventPubInfo> getExceptionEventPubInfo(Throwable ex, String eventNumber) {
        List<EventPubInfo> eventPubInfoList = new ArrayList<>(1);
        String errorCode = "";
        // A KDException supplies its own error code; any other throwable is reported under
        // CommonError.
        if (ex instanceof KDException) {
            errorCode = ((KDException) ex).getErrorCode().getCode();
        } else {
            errorCode = KemCommonError.CommonError.getCode();
        }
        eventPubInfoList.add(new EventPubInfo(0L, null, "",
                null, eventNumber, StringUtil.getMessage(ex),
                errorCode, null));
        return eventPubInfoList;
    }

    private CustomApiResult<List<EventPubInfo>> getExceptionEventPubInfoApiResult(Exception ex, String eventNumber) {
        List<EventPubInfo> eventPubInfoList = getExceptionEventPubInfo(ex, eventNumber);
        String errCode = "";
        String errMsg = "";
        // The first entry's code and message are copied to the result level, so callers can read
        // them without opening the list.
        if (eventPubInfoList.size() >= 1) {
            errCode = eventPubInfoList.get(0).getSubErrCode();
            errMsg = eventPubInfoList.get(0).getMsg();
        }
        CustomApiResult<List<EventPubInfo>> result = new CustomApiResult<List<EventPubInfo>>();
        result.setData(eventPubInfoList);
        result.setErrorCode(errCode);
        result.setMessage(errMsg);
        // Status is set to false directly instead of through CustomApiResult.success, marking the
        // result as failed.
        result.setStatus(false);
        return result;
    }

    private void checkLicense(String srcSubType) {
        //功能权限判断
        KemLicenseUtil.checkGrayLicense(srcSubType);
    }


    /**
     * The lookup goes through the business data cache and matches only enabled events;
     * dataSourceId is not filtered on and is only stamped into the Event.
     */
    public static Event getEvent(String eventNumber, long dataSourceId, Map<String, Object> eventData) {
        QFilter[] filters = new QFilter[]{new QFilter("number", "=", eventNumber), new QFilter("enable", "=", "1")};
        DynamicObject data = BusinessDataServiceHelper.loadSingleFromCache(KEM_EVENT_ENTITY, filters);
        if (data == null) {
            return null;
        }
        return getEventFromDynamicObject(data, dataSourceId, eventData);
    }

    public static Event getEvent(long eventId, long dataSourceId, Map<String, Object> eventData) {
        QFilter[] filters = new QFilter[]{new QFilter("id", "=", eventId), new QFilter("enable", "=", "1")};
        DynamicObject data = BusinessDataServiceHelper.loadSingleFromCache(KEM_EVENT_ENTITY, filters);
        if (data == null) {
            return null;
        }
        return getEventFromDynamicObject(data, dataSourceId, eventData);
    }

    public static Event getEventByUUID(String eventUUId, long dataSourceId, Map<String, Object> eventData) {
        QFilter[] filters = new QFilter[]{new QFilter("eventuuid", "=", eventUUId), new QFilter("enable", "=", "1")};
        DynamicObject data = BusinessDataServiceHelper.loadSingleFromCache(KEM_EVENT_ENTITY, filters);
        if (data == null) {
            return null;
        }
        return getEventFromDynamicObject(data, dataSourceId, eventData);
    }


    /**
     * Builds the Event from the row's id, number and integer eventType, converted through
     * EventType.getEventType. The payload is copied into a fresh JsonHashMap, which is empty when
     * eventData is null.
     */
    private static Event getEventFromDynamicObject(DynamicObject data, long dataSourceId, Map<String, Object> eventData) {
        long eventId = data.getLong("id");
        String eventNumber = data.getString("number");
        int type = data.getInt("eventType");
        EventType eventType = EventType.getEventType(type);
        JsonHashMap jsonEventData = new JsonHashMap();
        if (eventData != null) {
            jsonEventData.putAll(eventData);
        }
        return new Event(eventId, eventNumber, dataSourceId, eventType, jsonEventData);
    }

    private Set<SubscribeModel> getSubListByEvent(long eventId, long dataSourceId) {
        return getSubFromDbOrCache(eventId, dataSourceId, 0L);
    }

    private Set<SubscribeModel> getSubListBySubId(long subId) {
        return getSubFromDbOrCache(0, 0L, subId);
    }

    /**
     * Keys look like "42" for subscription 42 or "7-9" for event 7 on data source 9. An empty set
     * from the database is cached too, so NotSubscribed keeps being thrown until clearCache runs.
     */
    private Set<SubscribeModel> getSubFromDbOrCache(long eventId, long dataSourceId, long subId) {
        String cacheKey;
        if (subId != 0L) {
            cacheKey = String.valueOf(subId);
        } else {
            cacheKey = eventId + "-" + dataSourceId;
        }
        // The unchecked cast relies on this region holding only Set<SubscribeModel> values, which
        // is all that setCacheByKey below stores.
        Set<SubscribeModel> data = (Set<SubscribeModel>) (LocalCacheUtil.getCacheByKey(CACHE_TYPE_SUBLIST, cacheKey));
        if (data == null) {
            data = getSubFromDb(eventId, dataSourceId, subId);
            LocalCacheUtil.setCacheByKey(CACHE_TYPE_SUBLIST, cacheKey, data);
        }
        return data;
    }

    private Set<SubscribeModel> getSubFromDb(long eventId, long dataSourceId, long subId) {
        Object[] params;
        String sql;
        if (subId != 0L) {
            params = new Object[]{subId};
            // Both queries return only enabled subscriptions with status B; ffounderid is read as
            // the source subscription id.
            sql = "select fid,fnumber,feventid,feventDataSourceId,fsrcsubtype,ffounderid from t_kem_sub  where fid=? and fenable='1' and fstatus='B' ";
        } else {
            params = new Object[]{eventId, dataSourceId};
            sql = "select fid,fnumber,feventid,feventDataSourceId,fsrcsubtype,ffounderid from t_kem_sub  where feventId=? and feventDataSourceId=? and fenable='1' and fstatus='B' ";
        }

        // Duplicates collapse according to SubscribeModel equality, so iteration order in publish
        // is not the row order.
        Set<SubscribeModel> subList = new HashSet<>(2);
        // The try-with-resources block closes the DataSet after the rows are read, including when
        // reading a row fails.
        try (DataSet dataSet = DB.queryDataSet("kem.sub", ConfigConstant.DB_ROUTE, sql,
                params)) {
            Long dbSubId;
            Long dbSrcSubId;
            Long dbEventId;
            String dbSubNumber;
            Long dbEventDataSourceId;
            String dbSrcSubType;
            for (Row row : dataSet) {
                dbSubId = row.getLong("fid");
                dbSrcSubId = row.getLong("ffounderid");
                dbEventId = row.getLong("feventid");
                dbSubNumber = row.getString("fnumber");
                dbEventDataSourceId = row.getLong("feventDataSourceId");
                dbSrcSubType = row.getString("fsrcsubtype");
                SubscribeModel subModel = new SubscribeModel(dbSubId, dbSrcSubId, dbSubNumber, dbEventId, dbEventDataSourceId, dbSrcSubType);
                subList.add(subModel);
            }
        }
        return subList;
    }

    ///////////////////////////////////Inner function, end //////////////////////////////////
}
