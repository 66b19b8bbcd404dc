/*
 * Tests KemStatService, which writes counts from published SDK events into t_kem_statdata_min when
 * forceCollectAllToDb runs. Counts are written only for accounts listed in the kd.accounts
 * property, together with a summary row keyed -9 for each account. Counts that cannot be written,
 * because the kem_stat property is false or the table is missing, are kept and written on a later
 * pass with their original time. A third test checks that endOfTodayDate follows the local day.
 * Each test uses new account ids so its rows can be told apart.
 */
package kd.isc.kem.core.statdata;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Calendar;
import java.util.Collections;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.isc.kem.TestData;
import kd.isc.kem.common.constants.EventType;
import kd.isc.kem.common.constants.Retry;
import kd.isc.kem.core.event.KemEventFactory;

class KemStatServiceTest {

    private final KemStatService service = KemStatService.getInstance();

    @AfterEach
    void restore() {
        System.clearProperty("kd.accounts");
        System.clearProperty("kem_stat");
        RequestContext.create();
    }

    /** Publishes one SDK event in the account; returns data source, event and subscription ids. */
    private long[] publish(String account) {
        RequestContext.get().setAccountId(account);
        long ds = TestData.dataSource(TestData.id(), "self");
        long event = TestData.event("STAT" + ds, EventType.SDK, "1");
        long sub = TestData.subscription(event, ds, "B", "1", Retry.NO_RETRY, "0");
        KemEventFactory.getEventService().publishCustomEvent("STAT" + ds, Collections.singletonMap("n", 1));
        return new long[] {ds, event, sub};
    }

    private static int inCount(long[] ids) {
        // coalesce turns "no rows yet" into 0, so an unwritten count reads as zero.
        return TestData.count("select coalesce(sum(fevtincnt), 0) from t_kem_statdata_min where fdsid=? and fevtid=? and fsubid=?",
                ids[0], ids[1], ids[2]);
    }

    @Test
    void countsAreWrittenPerAccountWithTheAccountSummary() {
        String a = "a" + TestData.id();
        String b = "b" + TestData.id();
        long[] ofB = publish(b);
        long[] ofA = publish(a);
        // Only account a is listed, so only a's counts may be written on this pass.
        System.setProperty("kd.accounts", a + ":t");
        service.forceCollectAllToDb();

        assertEquals(1, inCount(ofA));
        // The event's own row carries type 1 and a trigger count of 0; the trigger is counted in
        // the account summary below.
        assertEquals("1,0", TestData.one("select fevttype || ',' || fevttriggercnt from t_kem_statdata_min where fevtid=? and fevtincnt=1", ofA[1]));
        String time = TestData.one("select ftime from t_kem_statdata_min where fevtid=? and fevtincnt=1", ofA[1]);
        // The summary row at the same time records one trigger, one success, no failures and no
        // events in.
        assertEquals("1,1,0,0,0", TestData.one("select fevttriggercnt || ',' || fevttriggersuccnt || ',' || fevttriggerfailcnt"
                + " || ',' || fevtincnt || ',' || fevttype from t_kem_statdata_min where fdsid=-9 and fevtid=-9 and fsubid=-9 and ftime=?",
                Long.parseLong(time)));
        // Account b is not in the environment's list: its counts wait until it is.
        assertEquals(0, inCount(ofB));
        System.setProperty("kd.accounts", a + ":t," + b + ":t");
        service.forceCollectAllToDb();
        assertEquals(1, inCount(ofB));
        assertEquals(1, inCount(ofA));
    }

    @Test
    void countsThatCannotBeWrittenAreKeptForALaterPass() {
        String a = "a" + TestData.id();
        System.setProperty("kd.accounts", a + ":t");
        long[] first = publish(a);
        // With kem_stat set to false the pass writes nothing, as the next assertion checks.
        System.setProperty("kem_stat", "false");
        service.forceCollectAllToDb();
        assertEquals(0, inCount(first));
        System.clearProperty("kem_stat");

        // Renaming the table makes the write fail; the finally block restores the name so later
        // passes and tests can find it.
        TestData.sql("alter table t_kem_statdata_min rename to t_kem_statdata_min_off");
        try {
            service.forceCollectAllToDb();
        } finally {
            TestData.sql("alter table t_kem_statdata_min_off rename to t_kem_statdata_min");
        }
        long[] second = publish(a);
        service.forceCollectAllToDb();
        // The next pass writes both the count kept from the failed pass and the new one, each
        // once.
        assertEquals(1, inCount(first));
        assertEquals(1, inCount(second));
        // The kept row keeps the time of the failed pass.
        assertEquals(2, TestData.count("select count(distinct ftime) from t_kem_statdata_min where fevtid in (?, ?) and fevtincnt=1",
                first[1], second[1]));
    }

    @Test
    void endOfTodayIsTheLastMillisecondOfTheLocalDay() {
        TimeZone zone = TimeZone.getDefault();
        long day = 24 * 3600 * 1000L;
        // An offset that puts the local date a day ahead of the UTC date, just after midnight.
        TimeZone.setDefault(new SimpleTimeZone((int) (day - System.currentTimeMillis() % day / 2), "ahead"));
        try {
            // Calendar.getInstance uses the default zone, so the fields set below give the end of
            // the local day.
            Calendar end = Calendar.getInstance();
            end.set(Calendar.HOUR_OF_DAY, 23);
            end.set(Calendar.MINUTE, 59);
            end.set(Calendar.SECOND, 59);
            end.set(Calendar.MILLISECOND, 999);
            assertEquals(end.getTimeInMillis(), KemStatUtil.endOfTodayDate().getTime());
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
