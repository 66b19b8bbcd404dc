/*
 * Test helpers that write rows with plain SQL through one route and read them back. Each insert
 * helper makes a new id with ID.genLongId and returns it, so a test can link its rows together,
 * such as an event, a subscription and its targets. one and count read single values back, and
 * waitFor polls until work done on another thread becomes visible.
 */
package kd.isc.kem;

import static org.junit.jupiter.api.Assertions.fail;

import java.util.function.BooleanSupplier;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;
import kd.isc.kem.common.constants.EventType;
import kd.isc.kem.common.constants.Retry;

/**
 * Rows for the tests, written by SQL into the stand-in database. Every call makes new ids, so
 * tests do not see each other's data.
 */
public final class TestData {

    /**
     * Every statement and query in this class uses this one route.
     */
    private static final DBRoute ROUTE = new DBRoute("test");

    private TestData() {
    }

    public static long id() {
        return ID.genLongId();
    }

    public static void sql(String sql, Object... params) {
        DB.execute(ROUTE, sql, params);
    }

    /** First column of the first row as text, or null. */
    public static String one(String sql, Object... params) {
        // The DataSet is closed by try-with-resources, even though the method returns from inside
        // the loop.
        try (DataSet ds = DB.queryDataSet("test", ROUTE, sql, params)) {
            // The method returns on the first row, so later rows are never read; with no rows it
            // falls through and returns null.
            for (Row row : ds) {
                // The first column is found by the first field name in the row metadata.
                Object value = row.get(ds.getRowMeta().getFieldNames()[0]);
                return value == null ? null : String.valueOf(value);
            }
        }
        return null;
    }

    public static int count(String sql, Object... params) {
        // For "select count(*) ..." one returns "3" and this gives 3. A query with no rows gives
        // null, and parseInt then throws NumberFormatException.
        return Integer.parseInt(one(sql, params));
    }

    /** A database link with one data source of the given connection type; returns the data source id. */
    public static long dataSource(long linkId, String connectionType) {
        long id = id();
        // The link uses the id given by the caller, while the data source gets a new id and points
        // to the link through fdblink.
        sql("insert into t_isc_database_link (fid, fnumber, fname) values (?, ?, ?)", linkId, "LINK" + linkId, "link");
        sql("insert into t_isc_data_source (fid, fnumber, fname, fconnection_type, fdblink) values (?, ?, ?, ?, ?)",
                id, "DS" + id, "data source " + id, connectionType, linkId);
        return id;
    }

    public static long event(String number, EventType type, String enable) {
        long id = id();
        // The type is stored as its code in text. The uuid comes from the number, so number "E1"
        // gets "uuid-E1".
        sql("insert into t_kem_event (fid, fnumber, fname, fenable, feventtype, feventuuid) values (?, ?, ?, ?, ?, ?)",
                id, number, "event " + number, enable, String.valueOf(type.getCode()), "uuid-" + number);
        return id;
    }

    /** A field of the event's data; returns the field's row id. */
    public static long field(long eventId, long pid, String name, String type, boolean multi, String example) {
        long id = id();
        // The multi flag is stored as "1" or "0". pid is written to fpid as given.
        sql("insert into t_kem_event_data (fentryid, fid, fpid, fparatype, fparaname, fismultivalue, fdata_example) values (?, ?, ?, ?, ?, ?, ?)",
                id, eventId, pid, type, name, multi ? "1" : "0", example);
        return id;
    }

    public static long subscription(long eventId, long dataSourceId, String status, String enable, Retry retry, String srcSubType) {
        long id = id();
        // The number is "SUB" plus the id, the founder is 0, the version is 1 and the retry
        // setting is stored as its code in text.
        sql("insert into t_kem_sub (fid, fnumber, fname, fstatus, fenable, feventid, feventdatasourceid, fsrcsubtype, ffounderid, fversion, fretry) "
                        + "values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                id, "SUB" + id, "subscription " + id, status, enable, eventId, dataSourceId, srcSubType, 0L, 1,
                String.valueOf(retry.getCode()));
        return id;
    }

    /** A published, enabled timer subscription that names no event: feventid, feventdatasourceid and ffounderid are left out. */
    public static long timerSubscription() {
        long id = id();
        // The values are fixed: status "B", enabled "1", source type "1" and the no-retry code.
        sql("insert into t_kem_sub (fid, fnumber, fname, fstatus, fenable, fsrcsubtype, fversion, fretry) values (?, ?, ?, ?, ?, ?, ?, ?)",
                id, "SUB" + id, "timer " + id, "B", "1", "1", 1, String.valueOf(Retry.NO_RETRY.getCode()));
        return id;
    }

    public static long flow(String number) {
        long id = id();
        sql("insert into t_pbc_flow_def (fid, fnumber, fname, fcomment) values (?, ?, ?, ?)", id, number, "flow " + number, "");
        return id;
    }

    public static long actionType(String number) {
        long id = id();
        sql("insert into t_kem_actiontype (fid, fnumber, fname) values (?, ?, ?)", id, number, number + " action");
        return id;
    }

    /** A target of the subscription that starts the PBC flow flowId (which need not exist); returns its row id. */
    public static long pbcTarget(long subId, long flowId) {
        long id = id();
        // Each call adds a new action type row numbered "pbc", which is the type that
        // TargetForEachDefinition handles. The flow id is written as a string, so flowId 42 gives
        // {"targetType":"pbc","pbc_flow":"42"}, which is read back as 42.
        sql("insert into t_kem_sub_target (fentryid, fid, factiontype, factionname, factionconfig_tag) values (?, ?, ?, ?, ?)",
                id, subId, actionType("pbc"), "target " + id, "{\"targetType\":\"pbc\",\"pbc_flow\":\"" + flowId + "\"}");
        return id;
    }

    public static void condition(long subId, String left, String name, String type, String value, String right, String andOr) {
        // The brackets, condition type and and/or values are written exactly as given; the row
        // gets a new entry id.
        sql("insert into t_kem_sub_cond (fentryid, fid, fleftbracket, fparaname, fcondtype, fparavalue, frightbracket, fandor) values (?, ?, ?, ?, ?, ?, ?, ?)",
                id(), subId, left, name, type, value, right, andOr);
    }

    public static void waitFor(String what, BooleanSupplier condition) {
        // The condition is checked every 50 ms for up to 20 seconds before the test fails with the
        // given description.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // The interrupt flag is set again before the test fails, so code further up can
                // still see the interrupt.
                Thread.currentThread().interrupt();
                fail(e);
            }
        }
    }
}
