/*
 * Tests the task that rolls minute statistics up into t_kem_statdata_sum, where ftype 1 rows are
 * per hour and ftype 2 rows are per local day, as the asserted times show. Each test inserts
 * minute rows for its own data source, event and subscription ids, then runs the task under a new
 * account id, because running again in the same account is throttled. The first test also checks
 * the ftype 7 and 9 rows and the single ftype 10 row, whose ftime changes with each run, and that
 * a second run does not count rows twice. The second test moves the JVM default time zone to check
 * day boundaries.
 */
package kd.isc.kem.core.statdata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.TimeZone;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.isc.kem.TestData;

class KemAggrTaskTest {

    private static final long HOUR = 3600 * 1000L;
    private final long ds = TestData.id();
    private final long event = TestData.id();
    private final long sub = TestData.id();

    @AfterEach
    void restore() {
        RequestContext.create();
    }

    /**
     * Only fevtincnt varies, so sums of that column show which minute rows went into each
     * rolled-up row.
     */
    private void minute(long time, int in) {
        TestData.sql("insert into t_kem_statdata_min (fid, ftime, fdsid, fevtid, fevttype, fevttriggercnt, fevttriggersuccnt,"
                + " fevttriggerfailcnt, fevtincnt, fevtoutcnt, fsubid, fsubinstcnt, fsubinstsuccnt, fsubinstpartsuccnt,"
                + " fsubinstignorecnt, fsubinstfailcnt, fsubinsttotalcost) values (?, ?, ?, ?, 1, 0, 0, 0, ?, 0, ?, 0, 0, 0, 0, 0, 0)",
                TestData.id(), time, ds, event, in, sub);
    }

    private void runInNewAccount() {
        RequestContext.get().setAccountId("aggr" + TestData.id());
        new KemAggrTask().execute(RequestContext.get(), new HashMap<>());
    }

    /** Rows and their sum of fevtincnt in t_kem_statdata_sum. */
    private static String sums(String where, Object... params) {
        // Concatenation with || gives "rows/sum", for example "2/9" for two rows holding 5 and 4.
        return TestData.one("select count(*) || '/' || sum(fevtincnt) from t_kem_statdata_sum where " + where, params);
    }

    private static long number(String sql, Object... params) {
        return Long.parseLong(TestData.one(sql, params));
    }

    @Test
    void minuteRowsRollUpOnceIntoHoursDaysAndTotals() {
        long now = System.currentTimeMillis();
        long earlier = now - 2 * HOUR;
        minute(earlier, 2);
        minute(earlier, 3);
        minute(now, 4);
        runInNewAccount();

        // Minute rows two hours apart give two hourly rows: 2 + 3 in the earlier hour and 4 in the
        // current one, 9 in all.
        assertEquals("2/9", sums("ftype=1 and fevtid=?", event));
        // earlier / HOUR * HOUR floors the time to the start of its hour; both earlier minute rows
        // land there with 2 + 3 = 5.
        assertEquals("1/5", sums("ftype=1 and fevtid=? and ftime=?", event, earlier / HOUR * HOUR));
        // A sum is checked rather than a count, since the two hours may fall on different local
        // days.
        assertEquals(9, number("select sum(fevtincnt) from t_kem_statdata_sum where ftype=2 and fevtid=?", event));
        // Minute rows of past hours are gone once rolled up; the current hour's stay.
        assertEquals(1, TestData.count("select count(*) from t_kem_statdata_min where fevtid=?", event));
        // At least 9, because other tests' events can share the same days.
        assertTrue(number("select sum(fevtincnt) from t_kem_statdata_sum where ftype=7"
                + " and ftime in (select ftime from t_kem_statdata_sum where ftype=2 and fevtid=?)", event) >= 9);
        assertTrue(number("select fevtincnt from t_kem_statdata_sum where ftype=9") >= 9);
        assertEquals("1/1", TestData.one("select count(*) || '/' || max(fsubinstsuccnt) from t_kem_statdata_sum where ftype=10"));

        String first = sums("ftype in (1, 2) and fevtid=?", event) + " " + sums("ftype in (7, 9)");
        String runLog = TestData.one("select ftime from t_kem_statdata_sum where ftype=10");
        // Same account again at once: the throttle skips it.
        new KemAggrTask().execute(RequestContext.get(), new HashMap<>());
        assertEquals(runLog, TestData.one("select ftime from t_kem_statdata_sum where ftype=10"));
        // A new account gets past the throttle; ftime moves but every sum stays the same, so
        // minute rows already rolled up are not counted again.
        runInNewAccount();
        assertNotEquals(runLog, TestData.one("select ftime from t_kem_statdata_sum where ftype=10"));
        assertEquals(first, sums("ftype in (1, 2) and fevtid=?", event) + " " + sums("ftype in (7, 9)"));
    }

    @Test
    void daysFollowLocalMidnightWestOfUtc() {
        TimeZone zone = TimeZone.getDefault();
        // The default time zone is JVM-wide, so it is restored in finally.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT-5"));
        try {
            long earlier = System.currentTimeMillis() - 2 * HOUR;
            minute(earlier, 2);
            runInNewAccount();
            // Local midnight at GMT-5 is 05:00 UTC: shift back 5 h, floor to a day, shift forward
            // again. At 03:00 UTC, for example, this gives 05:00 UTC of the previous day, which is
            // local midnight of that day.
            long localMidnight = Math.floorDiv(earlier - 5 * HOUR, 24 * HOUR) * 24 * HOUR + 5 * HOUR;
            assertEquals("1/2", sums("ftype=2 and fevtid=? and ftime=?", event, localMidnight));
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
