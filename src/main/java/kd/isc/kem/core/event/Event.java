/*
 * Immutable, serializable record of one incoming event: its id, number, data source, type and
 * payload map. The constructor validates every field except for the cron marker form (id -1 with
 * number "KemCronEvent"). isCronEvent recognizes that same marker, so callers can tell scheduled
 * triggers apart from ordinary events.
 */
package kd.isc.kem.core.event;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import kd.isc.kem.common.constants.EventType;
import kd.isc.kem.common.model.JsonHashMap;
import kd.isc.kem.common.util.KemAssert;

public class Event implements Serializable {

    private static final long serialVersionUID = 1269751134093L;

    private final long eventId;

    private final String eventNumber;

    private final long dataSourceId;

    private final EventType eventType;

    /**
     * The payload map is stored by reference, so its contents can still change after construction
     * even though the field is final.
     */
    private final JsonHashMap data;

    @JsonCreator
    public Event(
            @JsonProperty("eventId")
                    long eventId,
            @JsonProperty("eventNumber")
                    String eventNumber,
            @JsonProperty("dataSourceId")
                    long dataSourceId,
            @JsonProperty("eventType")
                    EventType eventType,
            @JsonProperty("data")
                    JsonHashMap data) {
        // The cron marker skips every check, so it may carry dataSourceId 0, a null type or null
        // data. Any other event needs a positive eventId and dataSourceId, and a non-null number,
        // type and data.
        if (!(eventId == -1L && "KemCronEvent".equals(eventNumber))) {
            KemAssert.isTrue(eventId > 0L, "eventId must not be null");
            KemAssert.notNull(eventNumber, "eventNumber must not be null");
            KemAssert.isTrue(dataSourceId > 0L, "dataSourceId must not be null");
            KemAssert.notNull(eventType, "eventType must not be null");
            KemAssert.notNull(data, "data must not be null");
        }
        this.eventId = eventId;
        this.eventNumber = eventNumber;
        this.dataSourceId = dataSourceId;
        this.eventType = eventType;
        this.data = data;
    }

    @Override
    public String toString() {
        return "Event{" +
                "eventId=" + eventId +
                ", eventNumber='" + eventNumber + '\'' +
                ", dataSourceId=" + dataSourceId +
                ", eventType=" + eventType +
                ", data=" + data +
                '}';
    }

    public long getEventId() {
        return eventId;
    }

    public String getEventNumber() {
        return eventNumber;
    }

    public long getDataSourceId() {
        return dataSourceId;
    }

    public EventType getEventType() {
        return eventType;
    }

    public JsonHashMap getData() {
        return data;
    }

    /**
     * The constant-first equals makes a null event number yield false rather than an exception; a
     * null event argument still throws.
     */
    public static boolean isCronEvent(Event event) {
        return "KemCronEvent".equals(event.getEventNumber()) && event.getEventId() == -1L;
    }

    public boolean isCronEvent() {
        return isCronEvent(this);
    }
}
