/*
 * Tests KemHelper creating and deleting subscriptions for a PBC flow, and building an event
 * example. The fields are instance fields, so under JUnit's default lifecycle each test gets its
 * own flow, enabled SDK event and data source. dto() names these by flow id, event number and "DS"
 * plus the data source id. Records are counted by source type '2' and source id, and refusals are
 * matched by fragments of the KemException message.
 */
package kd.isc.kem.core.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.isc.kem.TestData;
import kd.isc.kem.common.constants.EventType;
import kd.isc.kem.common.constants.Retry;
import kd.isc.kem.common.exception.KemException;
import kd.isc.kem.common.model.SubscribeDto;
import kd.isc.kem.common.util.JacksonUtil;

class KemHelperTest {

    private final long flowId = TestData.flow("F" + TestData.id());
    private final String eventNumber = "E" + TestData.id();
    private final long eventId = TestData.event(eventNumber, EventType.SDK, "1");
    private final long dataSourceId = TestData.dataSource(TestData.id(), "self");

    /**
     * Runs once for the class, before any instance fields are built; the first test finds the
     * target's action type by this number.
     */
    @BeforeAll
    static void pbcActionType() {
        TestData.actionType("pbc");
    }

    private SubscribeDto dto(long flow, String event, String dataSource) {
        SubscribeDto dto = new SubscribeDto();
        dto.setPbcFlowDefineId(String.valueOf(flow));
        dto.setEventNumber(event);
        dto.setDataSourceNumber(dataSource);
        // The first test expects this retry setting to be stored as fretry 1.
        dto.setRetry(Retry.RETRIES_3);
        return dto;
    }

    private SubscribeDto dto() {
        return dto(flowId, eventNumber, "DS" + dataSourceId);
    }

    private static int subs(long flow) {
        return TestData.count("select count(*) from t_kem_sub where fsrcsubtype = '2' and fsrcsubid = ?", flow);
    }

    private static void refused(String message, SubscribeDto dto) {
        KemException e = assertThrows(KemException.class, () -> KemHelper.createSubscribeByPbc(dto));
        assertTrue(e.getMessage().contains(message), e.getMessage());
    }

    @Test
    void createSubscribeByPbcSubmitsOneSubscriptionWithAPbcTarget() {
        // Worked case: status B, source id the flow, the ids of the event and data source looked
        // up from their numbers, and retry 1.
        long id = KemHelper.createSubscribeByPbc(dto());
        assertEquals("B|" + flowId + "|" + eventId + "|" + dataSourceId + "|1",
                TestData.one("select concat(fstatus, '|', fsrcsubid, '|', feventid, '|', feventdatasourceid, '|', fretry) from t_kem_sub where fid = ?", id));
        assertEquals(1, subs(flowId));
        // The target row is found by the subscription's own fid, and its action config names the
        // flow under pbc_flow.
        String config = TestData.one("select factionconfig_tag from t_kem_sub_target t join t_kem_actiontype a on a.fid = t.factiontype "
                + "where t.fid = ? and a.fnumber = 'pbc'", id);
        assertEquals(String.valueOf(flowId), JacksonUtil.readTree(config).get("pbc_flow").asText());
    }

    @Test
    void reusesAnUnpublishedRecordAndRefusesAPublishedOne() {
        long old = TestData.subscription(eventId, dataSourceId, "A", "1", Retry.NO_RETRY, "2");
        // Pointing this unpublished record (status A) at the flow lets create take it over: the
        // same id comes back with one target, and the next call is refused, leaving one record.
        TestData.sql("update t_kem_sub set fsrcsubid = ? where fid = ?", flowId, old);
        assertEquals(old, KemHelper.createSubscribeByPbc(dto()));
        assertEquals(1, TestData.count("select count(*) from t_kem_sub_target where fid = ?", old));
        refused("存在相同数据", dto());
        assertEquals(1, subs(flowId));
    }

    @Test
    void refusesAMissingFlowAndAMissingOrDisabledEvent() {
        String disabled = "D" + TestData.id();
        TestData.event(disabled, EventType.SDK, "0");
        // Each refusal happens before anything is saved: an unknown flow id, an unknown event
        // number, and an event whose enable flag is 0.
        refused("pbc flow def", dto(TestData.id(), eventNumber, "DS" + dataSourceId));
        refused("event “NONE", dto(flowId, "NONE" + TestData.id(), "DS" + dataSourceId));
        refused("is disable", dto(flowId, disabled, "DS" + dataSourceId));
        assertEquals(0, subs(flowId));
    }

    @Test
    void failedSubmitLeavesNoSavedRecord() {
        // An unknown data source number fails the submit, and the count shows the record was not
        // kept either.
        refused("eventdatasourceid", dto(flowId, eventNumber, "UNKNOWN"));
        assertEquals(0, subs(flowId));
    }

    @Test
    void deleteSubscribeByPbcDeletesTheSubscriptionAndRefusesWhatIsMissing() {
        long id = KemHelper.createSubscribeByPbc(dto());
        KemHelper.deleteSubscribeByPbc(dto());
        assertEquals(0, subs(flowId));
        assertEquals(0, TestData.count("select count(*) from t_kem_sub_target where fid = ?", id));
        // Once deleted there is nothing left, so a repeat delete throws, as do deletes naming an
        // unknown flow or event.
        assertThrows(KemException.class, () -> KemHelper.deleteSubscribeByPbc(dto()));
        assertThrows(KemException.class, () -> KemHelper.deleteSubscribeByPbc(dto(TestData.id(), eventNumber, "")));
        assertThrows(KemException.class, () -> KemHelper.deleteSubscribeByPbc(dto(flowId, "NONE", "")));
        // A delete that the operation refuses (a row still refers to the record) is reported.
        long kept = KemHelper.createSubscribeByPbc(dto());
        // A row in this extra table that refers to the record makes the database refuse the
        // delete; the table is dropped in finally so the reference does not outlast this test.
        TestData.sql("create table t_kem_sub_ref (fsubid bigint references t_kem_sub (fid))");
        TestData.sql("insert into t_kem_sub_ref values (?)", kept);
        try {
            assertThrows(KemException.class, () -> KemHelper.deleteSubscribeByPbc(dto()));
            assertEquals(1, subs(flowId));
        } finally {
            TestData.sql("drop table t_kem_sub_ref");
        }
    }

    @Test
    void getEventExampleBuildsTheExampleFromTheDataEntry() {
        // Worked example: fields with no default get a sample of their type (string "string",
        // integer array [1], date 2024-01-01, boolean true). Defaults are used as given, except
        // the unreadable integer default abc, which becomes 1. Structs nest their children, in an
        // array when marked so.
        TestData.field(eventId, 0, "name", "string", false, null);
        TestData.field(eventId, 0, "qty", "integer", true, null);
        TestData.field(eventId, 0, "ids", "integer", true, "[7, 8]");
        TestData.field(eventId, 0, "title", "multilingual", false, "{\"zh_CN\":\"甲\"}");
        TestData.field(eventId, 0, "code", "string", false, "A-1");
        TestData.field(eventId, 0, "bad", "integer", false, "abc");
        long head = TestData.field(eventId, 0, "head", "struct", false, null);
        TestData.field(eventId, head, "day", "date", false, null);
        long lines = TestData.field(eventId, 0, "lines", "struct", true, null);
        TestData.field(eventId, lines, "ok", "boolean", false, null);
        assertEquals(JacksonUtil.readTree("{\"name\":\"string\",\"qty\":[1],\"ids\":[7,8],\"title\":{\"zh_CN\":\"甲\"},\"code\":\"A-1\","
                        + "\"bad\":1,\"head\":{\"day\":\"2024-01-01\"},\"lines\":[{\"ok\":true}]}"),
                JacksonUtil.readTree(JacksonUtil.writeValueAsString(KemHelper.getEventExample(eventId))));
        assertThrows(KemException.class, () -> KemHelper.getEventExample(TestData.id()));
    }
}
