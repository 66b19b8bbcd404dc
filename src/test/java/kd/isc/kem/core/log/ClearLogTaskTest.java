/*
 * Checks that the log cleanup task, run with a five-day limit set through a system property,
 * deletes old rows from the queue, log, node log and trigger log tables and keeps the rest.
 * Helpers insert rows whose time lies a given number of days in the past and return their ids.
 * After the task runs, left turns each id's surviving row count into one digit, so a whole
 * expected outcome fits in one string. The property is cleared after each test so other tests run
 * with the task's default.
 */
package kd.isc.kem.core.log;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Timestamp;
import java.util.HashMap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.isc.kem.TestData;

class ClearLogTaskTest {

    /**
     * Milliseconds in one day; the trailing L makes the product a long, and days * DAY in daysAgo
     * then stays in long arithmetic.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    @AfterEach
    void restore() {
        System.clearProperty("kem_log_maxdays");
    }

    private static Timestamp daysAgo(int days) {
        return new Timestamp(System.currentTimeMillis() - days * DAY);
    }

    /** Queue rows that the loader leaves alone (not C1 or R1), with ids -id down to -id-rows+1; returns -id. */
    private static long queue(String status, int days, int rows) {
        long id = -TestData.id();
        // system_range(0, rows - 1) yields rows values of x, so rows = 501 inserts ids from id
        // down to id - 500, all with the same status and time.
        TestData.sql("insert into t_kem_queue (fid, fstatus, fscheduletime) select ? - x, ?, ? from system_range(0, ?)",
                id, status, daysAgo(days), rows - 1);
        return id;
    }

    private static long row(String table, String key, int days) {
        long id = TestData.id();
        TestData.sql("insert into " + table + " (" + key + ", fcreatetime) values (?, ?)", id, daysAgo(days));
        return id;
    }

    private static long triggerLog(String status, int days) {
        long id = TestData.id();
        TestData.sql("insert into t_kem_trigger_log (fid, fstatus, fcreatetime) values (?, ?, ?)", id, status, daysAgo(days));
        return id;
    }

    private static String left(String table, String key, long... ids) {
        StringBuilder sb = new StringBuilder();
        for (long id : ids) {
            // Each id adds a 0 if its row was deleted or a 1 if it is still there, so "0110" means
            // the first and last rows are gone.
            sb.append(TestData.count("select count(*) from " + table + " where " + key + "=?", id));
        }
        return sb.toString();
    }

    @Test
    void oldRowsGoAndRowsNotYetDueStay() {
        System.setProperty("kem_log_maxdays", "5");
        long doneOld = queue("F1", 4, 1);
        long doneNew = queue("F1", 2, 1);
        long failed = queue("E1", 4, 1);
        long stopped = queue("T1", 8, 1);
        long many = queue("E1", 8, 501);
        long logOld = row("t_kem_log", "flogid", 6);
        long logNew = row("t_kem_log", "flogid", 4);
        long nodeOld = row("t_kem_nodelog", "fnodelogid", 6);
        long nodeNew = row("t_kem_nodelog", "fnodelogid", 4);
        long sOld = triggerLog("S", 4);
        long sNew = triggerLog("S", 2);
        long fNew = triggerLog("F", 4);
        long fOld = triggerLog("F", 8);

        new ClearLogTask().execute(RequestContext.get(), new HashMap<>());

        // With the five-day limit, the expected result is: finished row 4 days old deleted,
        // finished row 2 days old kept, E1 row 4 days old kept, T1 row 8 days old deleted.
        assertEquals("0110", left("t_kem_queue", "fid", doneOld, doneNew, failed, stopped));
        // More than one batch of 500.
        assertEquals(0, TestData.count("select count(*) from t_kem_queue where fid between ? and ?", many - 500, many));
        // Log and node log rows are judged by creation time alone: 6 days old deleted, 4 days old
        // kept.
        assertEquals("01", left("t_kem_log", "flogid", logOld, logNew));
        assertEquals("01", left("t_kem_nodelog", "fnodelogid", nodeOld, nodeNew));
        // Trigger logs follow the same pattern as the queue: S at 4 days deleted, S at 2 kept, F
        // at 4 kept, F at 8 deleted.
        assertEquals("0110", left("t_kem_trigger_log", "fid", sOld, sNew, fNew, fOld));
    }
}
