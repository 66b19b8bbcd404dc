// Stand-in for the host open API's date utilities (local time zone).
package kd.bos.openapi.common.util;

import java.util.Calendar;
import java.util.Date;

public class DateUtil {

    /** The earlier of the two dates; a null one is ignored. */
    public static Date getMinDate(Date a, Date b) {
        if (a == null) {
            return b;
        }
        if (b == null) {
            return a;
        }
        return a.before(b) ? a : b;
    }

    /** date plus amount units of the Calendar field (e.g. Calendar.DAY_OF_YEAR). */
    public static Date getDateAdd(Date date, int calendarField, int amount) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(calendarField, amount);
        return calendar.getTime();
    }

    /** The start of the date's hour. */
    public static Date getDateWithoutMinute(Date date) {
        return floor(date, false);
    }

    /** The start of the date's day. */
    public static Date getDateWithoutHour(Date date) {
        return floor(date, true);
    }

    private static Date floor(Date date, boolean toDay) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        if (toDay) {
            calendar.set(Calendar.HOUR_OF_DAY, 0);
        }
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }
}
