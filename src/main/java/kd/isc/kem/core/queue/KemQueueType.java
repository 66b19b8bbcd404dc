/*
 * Kind of queue item with its numeric code: Event 1, Cron 2, Action 3. getQueueType reverses the
 * mapping by a linear scan and gives null for any other code.
 */
package kd.isc.kem.core.queue;

public enum KemQueueType {
    Event(1), Cron(2), Action(3);

    private final int code;

    KemQueueType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Returns null for an unknown code.
     */
    public static KemQueueType getQueueType(int code) {
        for (KemQueueType type : values()) {
            if (type.code == code) {
                return type;
            }
        }
        return null;
    }
}
