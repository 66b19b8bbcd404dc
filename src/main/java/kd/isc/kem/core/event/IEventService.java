/*
 * Declares the event service's publish calls. Each one publishes a data map as an event chosen by
 * id, number, subscription id, UUID plus link, custom number or cron subscription, and returns
 * publish info. Every publish method comes in a pair, and the longer form adds a request or
 * message id. Four methods wrap their list in a CustomApiResult. publishCustomEvent2 returns plain
 * maps.
 */
package kd.isc.kem.core.event;

import java.util.List;
import java.util.Map;

import kd.bos.openapi.common.result.CustomApiResult;

/**
 * The module's event service, registered with the host as (isc, kem, eventService).
 */
public interface IEventService {

    List<EventPubInfo> publishByEventId(long eventId, long dataSourceId, Map<String, Object> data);

    List<EventPubInfo> publishByEventId(long eventId, long dataSourceId, Map<String, Object> data, String requestId);

    List<EventPubInfo> publishByEventNumber(String eventNumber, long dataSourceId, Map<String, Object> data);

    List<EventPubInfo> publishByEventNumber(String eventNumber, long dataSourceId, Map<String, Object> data, String requestId);

    List<EventPubInfo> publishBySubId(long subId, Map<String, Object> data);

    List<EventPubInfo> publishBySubId(long subId, Map<String, Object> data, String requestId);

    /**
     * Takes a linkId where the other calls take a dataSourceId. WebhookUtil.execute calls this
     * with the link that it finds from the request URL.
     */
    CustomApiResult<List<EventPubInfo>> publishByUUID(String eventUUId, long linkId, Map<String, Object> data);

    CustomApiResult<List<EventPubInfo>> publishByUUID(String eventUUId, long linkId, Map<String, Object> data, String requestId);

    List<Map<String, Object>> publishCustomEvent2(String eventNumber, Map<String, Object> data);

    List<Map<String, Object>> publishCustomEvent2(String eventNumber, Map<String, Object> data, String messageId);

    List<EventPubInfo> publishCustomEvent(String eventNumber, Map<String, Object> data);

    List<EventPubInfo> publishCustomEvent(String eventNumber, Map<String, Object> data, String messageId);

    CustomApiResult<List<EventPubInfo>> publishByEventNumberWithApiResult(String eventNumber, long dataSourceId, Map<String, Object> data);

    CustomApiResult<List<EventPubInfo>> publishByEventNumberWithApiResult(String eventNumber, long dataSourceId, Map<String, Object> data, String requestId);

    List<EventPubInfo> publishCronEvent(long subId, String subNumber, String cronExpress, Map<String, Object> data, boolean isPub);

    List<EventPubInfo> publishCronEvent(long subId, String subNumber, String cronExpress, Map<String, Object> data, boolean isPub, String requestId);

    void clearCache();
}
