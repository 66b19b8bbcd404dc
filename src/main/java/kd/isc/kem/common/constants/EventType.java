package kd.isc.kem.common.constants;

public enum EventType {

    NULL(0), SDK(1), WebHook(2), ENTITY(3), Pool(4);

    private final int code;

    EventType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * The event type of the code, or null when no type has it.
     */
    public static EventType getEventType(int code) {
        for (EventType type : values()) {
            if (type.code == code) {
                return type;
            }
        }
        return null;
    }
}
