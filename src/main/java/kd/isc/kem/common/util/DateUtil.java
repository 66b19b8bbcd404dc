/*
 * Shifts a Date by seconds, hours or days through a Calendar in the JVM's default time zone and
 * returns a new Date.
 */
package kd.isc.kem.common.util;

import java.util.Calendar;
import java.util.Date;

public final class DateUtil {

    private DateUtil() {
    }

    public static Date addSeconds(Date date, int amount) {
        return add(date, Calendar.SECOND, amount);
    }

    public static Date addHours(Date date, int amount) {
        return add(date, Calendar.HOUR_OF_DAY, amount);
    }

    public static Date addDays(Date date, int amount) {
        return add(date, Calendar.DAY_OF_MONTH, amount);
    }

    private static Date add(Date date, int field, int amount) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Calendar.add carries into larger fields, so one day after 31 January gives 1 February;
        // negative amounts go back, and a null date fails in setTime.
        calendar.add(field, amount);
        return calendar.getTime();
    }
}
