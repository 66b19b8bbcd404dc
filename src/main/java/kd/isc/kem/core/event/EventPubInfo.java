/*
 * Serializable, JSON-bindable result of publishing an event to one subscription. It pairs the
 * subscription instance id with the subscription, event and data source, plus an error message and
 * code. Fields have no setters, and success is derived from the instance id rather than supplied.
 */
package kd.isc.kem.core.event;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Objects;

public class EventPubInfo implements Serializable {

    private static final long serialVersionUID = 3434751134092L;

    /**
     * Not a creator property; the constructor sets it from subInstanceId.
     */
    private boolean status;

    private long subInstanceId;

    private String subNumber;

    private Long subId;

    private String eventNumber;

    private Long eventId;

    private Long dataSourceId;

    private String msg;

    private String subErrCode;

    public boolean isStatus() {
        return status;
    }

    public long getSubInstanceId() {
        return subInstanceId;
    }

    public Long getSubId() {
        return subId;
    }

    public Long getEventId() {
        return eventId;
    }

    public String getSubNumber() {
        return subNumber;
    }

    public String getEventNumber() {
        return eventNumber;
    }

    public String getMsg() {
        return msg;
    }

    public String getSubErrCode() {
        return subErrCode;
    }

    public Long getDataSourceId() {
        return dataSourceId;
    }

    @JsonCreator
    public EventPubInfo(@JsonProperty("subInstanceId") long subInstanceId,
                        @JsonProperty("subId") Long subId,
                        @JsonProperty("subNumber") String subNumber,
                        @JsonProperty("eventId") Long eventId,
                        @JsonProperty("eventNumber") String eventNumber,
                        @JsonProperty("msg") String msg,
                        @JsonProperty("subErrCode") String subErrCode,
                        @JsonProperty("dataSourceId") Long dataSourceId) {
        // A positive instance id means success, and 0 or a negative id means failure, so
        // subInstanceId 0 with msg set gives status false.
        this.status = subInstanceId > 0L;
        this.subInstanceId = subInstanceId;
        this.subId = subId;
        this.subNumber = subNumber;
        this.eventId = eventId;
        this.eventNumber = eventNumber;
        this.msg = msg;
        this.subErrCode = subErrCode;
        this.dataSourceId = dataSourceId;
    }

    /**
     * Equality uses only subInstanceId, subNumber and eventNumber, as does hashCode. Two failed
     * results with instance id 0 for the same subscription and event therefore compare equal even
     * if their messages or ids differ.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        EventPubInfo that = (EventPubInfo) o;
        return subInstanceId == that.subInstanceId &&
                Objects.equals(subNumber, that.subNumber) &&
                Objects.equals(eventNumber, that.eventNumber);
    }

    @Override
    public int hashCode() {
        return Objects.hash(subInstanceId, subNumber, eventNumber);
    }
}
