/*
 * Loads the demo data and starts the queue, then waits on the queue rows that the publishes
 * return, up to one minute. Polling checks only those returned ids, so publishing must finish
 * before the wait starts. The prints then rely on names() to turn stored int codes back into enum
 * constant names.
 */
package kd.isc.kem.example;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.ToIntFunction;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.isc.kem.common.constants.LogStatus;
import kd.isc.kem.common.constants.NodeLogStatus;
import kd.isc.kem.core.event.EventPubInfo;
import kd.isc.kem.core.helper.KemEventHelper;
import kd.isc.kem.core.queue.KemQueueFactory;
import kd.isc.kem.core.queue.KemQueueType;
import kd.isc.kem.core.subscribe.definition.NodeType;

/**
 * Plays the host: opens the stand-in database, loads the demo data, boots the module's queue,
 * publishes two custom events and prints what the module recorded.
 */
public class HostExample {

    /**
     * The route for every statement here, both the script load and the queries; the queryDataSet
     * calls pass "example" alongside it.
     */
    private static final DBRoute ROUTE = new DBRoute("example");

    public static void main(String[] args) throws Exception {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                HostExample.class.getResourceAsStream("/demo-data.sql"), StandardCharsets.UTF_8))) {
            // Whole lines starting with "--" are dropped before the split on ";", so a statement
            // must not contain ";" inside a literal, and a comment placed after code on the same
            // line stays in.
            String script = in.lines().filter(l -> !l.trim().startsWith("--")).collect(Collectors.joining("\n"));
            for (String sql : script.split(";")) {
                if (!sql.trim().isEmpty()) {
                    DB.execute(ROUTE, sql);
                }
            }
        }
        // Started only after the script has run, so the tables and subscriptions the demo data
        // sets up exist before any event is handled.
        KemQueueFactory.start();

        // Each publish returns one id per matching subscription, so this list may hold more or
        // fewer than two ids.
        List<Long> queueIds = new ArrayList<>();
        queueIds.addAll(publish("SO-001", 500));
        queueIds.addAll(publish("SO-002", 50));

        // A one-minute deadline: the loop ends either when done() reports every row finished or
        // when time runs out, and the tables are printed in both cases.
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end && !done(queueIds)) {
            Thread.sleep(100);
        }
        print("Queue rows", "select fid, ftype, fstatus, fsubid, fsubinstanceid, ferrmsg from t_kem_queue order by fcreatetime",
                "ftype", names(KemQueueType.values(), KemQueueType::getCode));
        print("Main logs", "select flogid, fsubnumber, feventnumber, fstatus, factionname from t_kem_log order by fcreatetime",
                "fstatus", names(LogStatus.values(), LogStatus::getCode));
        print("Node logs", "select flogid, fnodetype, fnodeid, fstatus, fopdesc, foutput_tag, fmessage from t_kem_nodelog order by fcreatetime, fnodetype",
                "fnodetype", names(NodeType.values(), NodeType::getCode), "fstatus", names(NodeLogStatus.values(), NodeLogStatus::getCode));
        print("Trigger logs", "select fid, fevent, fstatus, fmessageid, fdata, ferror from t_kem_trigger_log order by fcreatetime");
        print("Started PBC flows", "select fid, fflowdefid, finput from t_pbc_flow_inst");
        // Ends the JVM outright rather than waiting for any threads the queue may have started.
        System.exit(0);
    }

    private static List<Long> publish(String orderNo, int amount) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("orderNo", orderNo);
        data.put("amount", amount);
        List<EventPubInfo> result = KemEventHelper.publishCustomEvent("DEMO_ORDER_SAVED", data, "msg-" + orderNo);
        System.out.println("published " + data + ": queue rows " + result.stream()
                .map(EventPubInfo::getSubInstanceId).collect(Collectors.toList()));
        // These sub-instance ids are what done() looks up as fid in t_kem_queue.
        return result.stream().map(EventPubInfo::getSubInstanceId).collect(Collectors.toList());
    }

    private static boolean done(List<Long> queueIds) {
        for (Long id : queueIds) {
            try (DataSet ds = DB.queryDataSet("example", ROUTE, "select fstatus from t_kem_queue where fid = ?", id)) {
                for (Row row : ds) {
                    // Only the statuses F1 and E1 count as finished; an id with no row never
                    // enters this loop and so counts as done.
                    if (!"F1".equals(row.getString("fstatus")) && !"E1".equals(row.getString("fstatus"))) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /** The names of an enum's constants by their codes, as the tables store them. */
    private static <E extends Enum<E>> Map<String, String> names(E[] values, ToIntFunction<E> code) {
        Map<String, String> names = new HashMap<>();
        for (E value : values) {
            // Keys are String.valueOf of the code so they match String.valueOf(row.get(...)) in
            // print; with LogStatus, "1" maps to "Success". If two constants share a code, the
            // later one wins.
            names.put(String.valueOf(code.applyAsInt(value)), value.name());
        }
        return names;
    }

    /** Prints the rows of the query; decoders are pairs of a column name and a map of its codes to names. */
    private static void print(String title, String sql, Object... decoders) {
        System.out.println();
        System.out.println("== " + title);
        try (DataSet ds = DB.queryDataSet("example", ROUTE, sql)) {
            String[] names = ds.getRowMeta().getFieldNames();
            System.out.println(String.join(" | ", names));
            for (Row row : ds) {
                List<String> values = new ArrayList<>();
                for (String name : names) {
                    String value = String.valueOf(row.get(name));
                    // The decoders come as pairs of column name and map, so their count must be
                    // even. A matching code is kept and the name appended, e.g. fstatus 3 prints
                    // "3 Fail"; an unknown code prints unchanged.
                    for (int i = 0; i < decoders.length; i += 2) {
                        if (name.equals(decoders[i])) {
                            value = ((Map<?, ?>) decoders[i + 1]).containsKey(value) ? value + " " + ((Map<?, ?>) decoders[i + 1]).get(value) : value;
                        }
                    }
                    values.add(value);
                }
                System.out.println(String.join(" | ", values));
            }
        }
    }
}
