/*
 * Forwards custom-event publishing to the "eventService" of the isc cloud's kem app through the
 * platform's service dispatcher. Each public method passes its arguments in order under a method
 * name of the same text. The overloads taking a messageId pass it as a fourth argument, after the
 * event number and data.
 */
package kd.isc.kem.core.helper;

import java.util.List;
import java.util.Map;

import kd.bos.servicehelper.DispatchServiceHelper;
import kd.isc.kem.core.event.EventPubInfo;

public class KemEventHelper {

    private static final String CLOUD_ID = "isc";
    private static final String APP_ID = "kem";

    @Deprecated
    public static List<EventPubInfo> publishCustomEvent(String eventNumber, Map<String,Object> eventData) {
        return invokeBizService("publishCustomEvent", eventNumber, eventData);
    }


    public static List<EventPubInfo> publishCustomEvent(String eventNumber, Map<String,Object> eventData, String messageId) {
        return invokeBizService("publishCustomEvent",eventNumber, eventData, messageId);
    }

    @Deprecated
    public static List<Map<String,Object>> publishCustomEvent2(String eventNumber, Map<String,Object> eventData) {
        return invokeBizService("publishCustomEvent2",eventNumber, eventData);
    }

    /**
     * 发布自定义事件
     * @param eventData 单条
     * @param messageId 业务消息id
     */
    public static List<Map<String,Object>> publishCustomEvent2(String eventNumber, Map<String,Object> eventData, String messageId) {
        return invokeBizService("publishCustomEvent2",eventNumber, eventData, messageId);
    }

    private static <T> T invokeBizService(String method, Object ... args){
        Object result = DispatchServiceHelper.invokeBizService(CLOUD_ID, APP_ID, "eventService", method, args);
        // The cast is unchecked: a result of another type shows up as a ClassCastException where
        // the caller uses it, not here.
        return (T)result;
    }

}
