// Stand-in for the host platform's id generator: unique increasing positive longs, seeded from the clock.
package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

public final class ID {

    private static final AtomicLong NEXT = new AtomicLong(System.currentTimeMillis() * 1000L);

    private ID() {
    }

    public static long genLongId() {
        return NEXT.incrementAndGet();
    }

    public static String toStringId(long id) {
        return String.valueOf(id);
    }
}
