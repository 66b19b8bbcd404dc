/*
 * Holds one subscription instance's identifiers together with the event it handles, a date and a
 * request id, as an immutable serializable value. Jackson builds it through the annotated
 * constructor, which checks the core fields. newInfo derives a sibling instance that keeps every
 * field but swaps in a new event payload.
 */
package kd.isc.kem.core.subscribe.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Date;

import kd.isc.kem.common.model.JsonHashMap;
import kd.isc.kem.common.util.KemAssert;
import kd.isc.kem.core.event.Event;

/**
 * 订阅解析上下文信息类，订阅核心信息必须存在
 */
public class SubscribeInfo implements Serializable {
    private static final long serialVersionUID = 340933134092L;
    private final long subInstanceId;
    private final long subId;
    /**
     * srcSubId is not validated, so zero or negative values are accepted.
     */
    private final long srcSubId;
    private final String subNumber;
    private final Event event;
    private final Date date;
    /**
     * requestId is the only field besides srcSubId with no constructor check, so it may be null.
     */
    private final String requestId;

    /**
     * Jackson maps JSON properties to parameters by these names. Construction fails on
     * subInstanceId or subId of zero or less, and on a null subNumber, event or date. The same
     * checks apply to instances built by newInfo.
     */
    @JsonCreator
    public SubscribeInfo(
            @JsonProperty("subInstanceId") long subInstanceId,
            @JsonProperty("subId") long subId,
            @JsonProperty("srcSubId") long srcSubId,
            @JsonProperty("subNumber") String subNumber,
            @JsonProperty("event") Event event,
            @JsonProperty("date") Date date,
            @JsonProperty("requestId") String requestId
    ) {
        KemAssert.isTrue(subInstanceId > 0, "subInstanceId must not be null");
        KemAssert.isTrue(subId > 0, "subId must not be null");
        KemAssert.notNull(subNumber, "subNumber must not be null");
        KemAssert.notNull(event, "event must not be null");
        KemAssert.notNull(date, "date must not be null");
        this.subInstanceId = subInstanceId;
        this.subId = subId;
        this.srcSubId = srcSubId;
        this.subNumber = subNumber;
        this.event = event;
        this.date = date;
        this.requestId = requestId;
    }

    @Override
    public String toString() {
        return "SubscribeInfo{" +
                "subInstanceId=" + subInstanceId +
                ", subId=" + subId +
                ", srcSubId=" + srcSubId +
                ", subNumber=" + subNumber +
                ", event=" + event +
                ", date=" + date +
                ", requestId=" + requestId +
                '}';
    }

    public long getSubInstanceId() {
        return subInstanceId;
    }

    public long getSubId() {
        return subId;
    }

    public long getSrcSubId() {
        return srcSubId;
    }

    public String getSubNumber() {
        return subNumber;
    }

    public Event getEvent() {
        return event;
    }

    public Date getDate() {
        return date;
    }

    public String getRequestId() {
        return requestId;
    }

    /**
     * Keeps the current event's id, number, data source and type and pairs them with a new
     * JsonHashMap made from data; a null data gives an empty map with capacity 1. The new instance
     * receives the same Date instance and every other field unchanged.
     */
    public SubscribeInfo newInfo(JsonHashMap data) {
        Event event = getEvent();
        JsonHashMap map = data == null ? new JsonHashMap(1) : new JsonHashMap(data);
        Event eve = new Event(
                event.getEventId(),
                event.getEventNumber(),
                event.getDataSourceId(),
                event.getEventType(), map);
        return new SubscribeInfo(getSubInstanceId(), getSubId(), getSrcSubId(), getSubNumber(), eve, getDate(), getRequestId());
    }
}
