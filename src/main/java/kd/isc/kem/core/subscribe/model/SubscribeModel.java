/*
 * Carries a subscription's id, source id and number together with the event and event data source
 * it is bound to. The fields have no setters, so values stay as constructed. Equality and hashing
 * look only at subId, eventId and eventDataSourceId.
 */
package kd.isc.kem.core.subscribe.model;

import java.io.Serializable;
import java.util.Objects;

public class SubscribeModel implements Serializable {

    private static final long serialVersionUID = 30987634134092L;

    private long subId;
    private long srcSubId;
    private String subNumber;
    private long eventId;
    private long eventDataSourceId;
    private String srcSubType;


    public long getSubId() {
        return subId;
    }

    public long getSrcSubId() {
        return srcSubId;
    }

    public String getSubNumber() {
        return subNumber;
    }

    public long getEventId() {
        return eventId;
    }

    public String getSrcSubType() {
        return srcSubType;
    }

    public long getEventDataSourceId() {
        return eventDataSourceId;
    }

    public SubscribeModel(long subId, long srcSubId, String subNumber, long eventId, long eventDataSourceId, String srcSubType) {
        this.subId = subId;
        this.srcSubId = srcSubId;
        this.subNumber = subNumber;
        this.eventId = eventId;
        this.eventDataSourceId = eventDataSourceId;
        this.srcSubType = srcSubType;
    }

    /**
     * Two models that differ only in srcSubId, subNumber or srcSubType are equal, and they
     * collapse to one entry in a hash set or map. hashCode uses the same three fields, so the two
     * methods stay consistent.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SubscribeModel that = (SubscribeModel) o;
        return subId == that.subId &&
                eventId == that.eventId &&
                eventDataSourceId == that.eventDataSourceId;
    }

    @Override
    public int hashCode() {
        return Objects.hash(subId, eventId, eventDataSourceId);
    }
}
