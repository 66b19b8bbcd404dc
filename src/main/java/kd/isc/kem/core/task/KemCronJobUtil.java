package kd.isc.kem.core.task;

import java.text.ParseException;
import java.util.Date;

import org.quartz.CronExpression;

import kd.isc.kem.common.exception.KemException;
import kd.isc.kem.core.exception.KemCoreError;

public class KemCronJobUtil {

    private KemCronJobUtil() {
    }

    /**
     * The next fire time of the (quartz) cron expression after now.
     *
     * @throws KemException when the expression is invalid or never fires again
     */
    public static Date getNextScheduleTime(String cronExpress) {
        Date next;
        try {
            next = new CronExpression(cronExpress).getNextValidTimeAfter(new Date());
        } catch (ParseException e) {
            throw new KemException(e, KemCoreError.CoreError, "Invalid cron expression: " + cronExpress);
        }
        if (next == null) {
            throw new KemException(KemCoreError.CoreError, "The cron expression has no next fire time: " + cronExpress);
        }
        return next;
    }
}
