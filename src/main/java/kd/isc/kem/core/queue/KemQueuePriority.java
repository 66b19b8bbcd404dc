/*
 * Queue priority with its stored numeric code. Normal, code 5, is the only level, so getPriority
 * gives null for any other code.
 */
package kd.isc.kem.core.queue;

public enum KemQueuePriority {
    Normal(5);

    private final int code;

    KemQueuePriority(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Returns null for an unknown code.
     */
    public static KemQueuePriority getPriority(int code) {
        for (KemQueuePriority priority : values()) {
            if (priority.code == code) {
                return priority;
            }
        }
        return null;
    }
}
