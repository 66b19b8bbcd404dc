/*
 * Exercises the event service's publish forms against rows built fresh for each test. rows creates
 * a link, a self data source, an enabled SDK event and one subscription, and resetLimit removes
 * any kem.maxBodySize override. eventRow is the shared check that a result entry points at a queue
 * row of type '1' in the event's queue, whose data deserialises back to a SubscribeInfo. Tests
 * cover request ids, uuid publishing across a link's data sources, custom events and their trigger
 * log, cron events, the subscription cache, error codes and the body size limit.
 */
package kd.isc.kem.core.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.openapi.common.result.CustomApiResult;
import kd.isc.kem.TestData;
import kd.isc.kem.common.constants.EventType;
import kd.isc.kem.common.constants.Retry;
import kd.isc.kem.common.exception.KemException;
import kd.isc.kem.common.util.JacksonUtil;
import kd.isc.kem.core.subscribe.model.SubscribeInfo;

class EventServiceImplTest {

    private final IEventService service = KemEventFactory.getEventService();
    private final Map<String, Object> data = Collections.singletonMap("k", "v");
    private long link;
    private long ds;
    private String num;
    private long ev;
    private long sub;

    @BeforeEach
    void rows() {
        link = TestData.id();
        ds = TestData.dataSource(link, "self");
        num = "EV" + TestData.id();
        ev = TestData.event(num, EventType.SDK, "1");
        sub = TestData.subscription(ev, ds, "B", "1", Retry.NO_RETRY, "1");
    }

    @AfterEach
    void resetLimit() {
        System.clearProperty("kem.maxBodySize");
    }

    /**
     * Runs the call expecting a KemException and returns its error code, so tests compare codes as
     * plain strings.
     */
    private static String code(Runnable call) {
        return assertThrows(KemException.class, call::run).getErrorCode().getCode();
    }

    /** The queue row of the entry: an Event row of the event's queue whose data is the SubscribeInfo; returns its request id. */
    private String eventRow(EventPubInfo info) {
        assertTrue(info.isStatus());
        assertEquals(sub, info.getSubId().longValue());
        long id = info.getSubInstanceId();
        // fqueue holds the event number; the query also pins type '1' and the subscription, so any
        // mismatch finds no row and the assertion fails.
        assertEquals(num, TestData.one("select fqueue from t_kem_queue where fid = ? and ftype = '1' and fsubid = ?", id, sub));
        SubscribeInfo si = JacksonUtil.readValue(TestData.one("select fdata from t_kem_queue where fid = ?", id), SubscribeInfo.class);
        // The stored SubscribeInfo carries the same instance id as its queue row.
        assertEquals(id, si.getSubInstanceId());
        assertEquals("v", si.getEvent().getData().get("k"));
        // Returns the row's request id: the caller's value when one is passed, otherwise a
        // generated non-empty one.
        return TestData.one("select frequestid from t_kem_queue where fid = ?", id);
    }

    @Test
    void everyPublishFormQueuesOneEventRowPerSubscription() {
        // Four forms without a request id; each returns exactly one entry for the one
        // subscription.
        List<List<EventPubInfo>> plain = Arrays.asList(service.publishByEventId(ev, ds, data),
                service.publishByEventNumber(num, ds, data), service.publishBySubId(sub, data),
                service.publishByEventNumberWithApiResult(num, ds, data).getData());
        for (List<EventPubInfo> result : plain) {
            assertEquals(1, result.size());
            assertFalse(eventRow(result.get(0)).isEmpty());
        }
        // Each form given a request id stores it unchanged on its row.
        assertEquals("r1", eventRow(service.publishByEventId(ev, ds, data, "r1").get(0)));
        assertEquals("r2", eventRow(service.publishByEventNumber(num, ds, data, "r2").get(0)));
        assertEquals("r3", eventRow(service.publishBySubId(sub, data, "r3").get(0)));
        assertEquals("r4", eventRow(service.publishByEventNumberWithApiResult(num, ds, data, "r4").getData().get(0)));
        // Waits until no row for the subscription has a status other than F1; the count then shows
        // all eight rows are still present after running.
        TestData.waitFor("the queue runs the rows", () -> TestData.count(
                "select count(*) from t_kem_queue where fsubid = ? and fstatus <> 'F1'", sub) == 0);
        assertEquals(8, TestData.count("select count(*) from t_kem_queue where fsubid = ?", sub));
    }

    @Test
    void uuidPublishesOnEveryDataSourceOfTheLink() {
        long ds2 = TestData.id();
        long ds3 = TestData.id();
        // Two more data sources on the same link; only ds2 gets a subscription below.
        TestData.sql("insert into t_isc_data_source (fid, fconnection_type, fdblink) values (?, 'self', ?), (?, 'self', ?)",
                ds2, link, ds3, link);
        long sub2 = TestData.subscription(ev, ds2, "B", "1", Retry.NO_RETRY, "1");
        // ds3 has no subscription: skipped without an entry.
        CustomApiResult<List<EventPubInfo>> result = service.publishByUUID("uuid-" + num, link, data, "ru");
        assertTrue(result.isStatus());
        assertEquals(2, result.getData().size());
        assertEquals(new HashSet<>(Arrays.asList(ds, ds2)), new HashSet<>(Arrays.asList(
                result.getData().get(0).getDataSourceId(), result.getData().get(1).getDataSourceId())));
        assertEquals(2, TestData.count("select count(*) from t_kem_queue where fsubid in (?, ?) and frequestid = 'ru'", sub, sub2));

        // A link id with no data sources gives a single entry with error code EventNotExists, not
        // an empty list or an exception.
        List<EventPubInfo> none = service.publishByUUID("uuid-" + num, TestData.id(), data).getData();
        assertEquals(1, none.size());
        assertEquals("EventNotExists", none.get(0).getSubErrCode());
    }

    private String triggerLog(String messageId) {
        // Joins status, event id and fgroup into one string per message id, for example "S:" plus
        // the event id and the link id.
        return TestData.one("select concat(fstatus, ':', fevent, ':', fgroup) from t_kem_trigger_log where fmessageid = ?", messageId);
    }

    @Test
    void customEventsWriteATriggerLogPerCall() {
        String m1 = "m" + TestData.id();
        String m2 = "m" + TestData.id();
        // Only the event number is passed, yet the log records the event id and the link id in
        // fgroup.
        assertEquals(sub, service.publishCustomEvent(num, data, m1).get(0).getSubId().longValue());
        // publishCustomEvent2 returns maps, so subId is read back as a Number.
        assertEquals(sub, ((Number) service.publishCustomEvent2(num, data, m2).get(0).get("subId")).longValue());
        assertEquals("S:" + ev + ":" + link, triggerLog(m1));
        assertEquals("S:" + ev + ":" + link, triggerLog(m2));
        assertEquals(2, TestData.count("select count(*) from t_kem_queue where fsubid = ?", sub));

        // Only data sources of connection type self take SDK events: nobody subscribes.
        String other = "EV" + TestData.id();
        TestData.subscription(TestData.event(other, EventType.SDK, "1"), TestData.dataSource(TestData.id(), "other"),
                "B", "1", Retry.NO_RETRY, "1");
        String m3 = "m" + TestData.id();
        // The missing subscriber comes back as an entry with NotSubscribed, not as an exception,
        // and logs status I.
        assertEquals("NotSubscribed", service.publishCustomEvent(other, data, m3).get(0).getSubErrCode());
        assertTrue(triggerLog(m3).startsWith("I:"));

        String m4 = "m" + TestData.id();
        // Empty data gives a failed entry and an F log row, still without throwing.
        assertFalse(service.publishCustomEvent(num, Collections.emptyMap(), m4).get(0).isStatus());
        assertTrue(triggerLog(m4).startsWith("F:"));
    }

    @Test
    void cronEventIsQueuedAtTheNextFireTimeOrEnded() {
        // This local sub shadows the field; the cron test uses a timer subscription instead of the
        // one from rows.
        long sub = TestData.timerSubscription();
        // A cron expression with a single fire time; next is that time built as a Date and matched
        // exactly against fscheduletime.
        String cron = "0 0 0 1 1 ? 2099";
        Date next = new Date(java.sql.Timestamp.valueOf("2099-01-01 00:00:00").getTime());
        long id = service.publishCronEvent(sub, "CS", cron, data, true, "rc").get(0).getSubInstanceId();
        // With the flag true, a type '2' row is queued in KemCronEvent with status C1 and request
        // id rc.
        assertEquals("C1", TestData.one("select fstatus from t_kem_queue where fid = ? and ftype = '2' and fqueue = 'KemCronEvent' "
                + "and fscheduletime = ? and frequestid = 'rc'", id, next));
        // With the flag false, the same row moves to T1.
        service.publishCronEvent(sub, "CS", cron, data, false);
        assertEquals("T1", TestData.one("select fstatus from t_kem_queue where fid = ?", id));
    }

    @Test
    void secondPublishIsServedFromTheCacheUntilCleared() {
        assertEquals(1, service.publishByEventId(ev, ds, data).size());
        // Disables the subscription directly in the table, bypassing the service.
        TestData.sql("update t_kem_sub set fenable = '0' where fid = ?", sub);
        // Still one entry, because subscriptions are served from the cache filled by the first
        // call.
        assertEquals(1, service.publishByEventId(ev, ds, data).size());
        service.clearCache();
        // After clearCache the disabled subscription is read again, and the publish throws
        // NotSubscribed.
        assertEquals("NotSubscribed", code(() -> service.publishByEventId(ev, ds, data)));
    }

    @Test
    void unknownOrDisabledEventIsEventNotExists() {
        assertEquals("EventNotExists", code(() -> service.publishByEventNumber("none" + TestData.id(), ds, data)));
        String off = "EV" + TestData.id();
        long offId = TestData.event(off, EventType.SDK, "0");
        long offSub = TestData.subscription(offId, ds, "B", "1", Retry.NO_RETRY, "1");
        // An event created with "0" is refused as EventNotExists by number, even though it has an
        // enabled subscription.
        assertEquals("EventNotExists", code(() -> service.publishByEventNumber(off, ds, data)));
        // The ApiResult form reports the same code in a failed result instead of throwing.
        CustomApiResult<List<EventPubInfo>> api = service.publishByEventNumberWithApiResult(off, ds, data);
        assertFalse(api.isStatus());
        assertEquals("EventNotExists", api.getErrorCode());
        // By id the subscription is found, but the disabled event gives an error entry, not a row.
        assertEquals("EventNotExists", service.publishByEventId(offId, ds, data).get(0).getSubErrCode());
        assertEquals(0, TestData.count("select count(*) from t_kem_queue where fsubid = ?", offSub));
    }

    @Test
    void eventWithoutSubscriptionsIsNotSubscribed() {
        long bare = TestData.event("EV" + TestData.id(), EventType.SDK, "1");
        // An event with no subscription, and a known event on an unknown data source id, both
        // throw NotSubscribed.
        assertEquals("NotSubscribed", code(() -> service.publishByEventId(bare, ds, data)));
        assertEquals("NotSubscribed", code(() -> service.publishByEventId(ev, TestData.id(), data)));
    }

    @Test
    void disabledOrUnpublishedSubscriptionIsSkipped() {
        // The test names these two disabled and unpublished; only the subscription from rows
        // receives the publish.
        long disabled = TestData.subscription(ev, ds, "B", "0", Retry.NO_RETRY, "1");
        long draft = TestData.subscription(ev, ds, "A", "1", Retry.NO_RETRY, "1");
        assertEquals(1, service.publishByEventId(ev, ds, data).size());
        assertEquals(1, service.publishCustomEvent(num, data).size());
        // Naming the disabled subscription directly is refused as well.
        assertEquals("NotSubscribed", code(() -> service.publishBySubId(disabled, data)));
        assertEquals(0, TestData.count("select count(*) from t_kem_queue where fsubid in (?, ?)", disabled, draft));
    }

    @Test
    void dataOverTheBodySizeIsTooLarge() {
        // Ten bytes is below the serialised map, so the size check fails whatever subscription 1
        // is.
        System.setProperty("kem.maxBodySize", "10");
        assertEquals("TooLarge", code(() -> service.publishBySubId(1L, Collections.singletonMap("text", "more than ten bytes"))));
    }

    @Test
    void sizeLimitCountsBytesAndIsInclusive() {
        Map<String, Object> data = Collections.singletonMap("text", "事件数据");
        String json = JacksonUtil.writeValueAsString(data);
        // Each Chinese character takes several bytes, so bytes exceeds json.length().
        int bytes = json.getBytes().length;
        // Fewer characters than bytes: a limit of the character count is still too small.
        System.setProperty("kem.maxBodySize", String.valueOf(json.length()));
        assertEquals("TooLarge", code(() -> service.publishBySubId(1L, data)));
        // Exactly the limit passes the check and goes on to the subscription lookup.
        System.setProperty("kem.maxBodySize", String.valueOf(bytes));
        // -1 has no subscription, so the lookup fails with a known code once the body has passed
        // the size check.
        assertEquals("NotSubscribed", code(() -> service.publishBySubId(-1L, data)));
    }
}
