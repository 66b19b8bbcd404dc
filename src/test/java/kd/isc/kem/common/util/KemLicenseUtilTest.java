/*
 * Checks that publishing by subscription id refuses a subscription whose last
 * TestData.subscription argument is "2". The refusal is a KemException with the common error code
 * and a message mentioning the licence, and no queue row is written. A sibling subscription on the
 * same event and data source with "1" still publishes and gets one queue row.
 */
package kd.isc.kem.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.isc.kem.TestData;
import kd.isc.kem.common.constants.EventType;
import kd.isc.kem.common.constants.Retry;
import kd.isc.kem.common.exception.KemCommonError;
import kd.isc.kem.common.exception.KemException;
import kd.isc.kem.core.event.IEventService;
import kd.isc.kem.core.event.KemEventFactory;

class KemLicenseUtilTest {

    private final IEventService service = KemEventFactory.getEventService();
    private final Map<String, Object> data = Collections.singletonMap("a", 1);

    /**
     * Counts t_kem_queue rows for one subscription id, so each queue check covers only the
     * subscription under test.
     */
    private static int queued(long subId) {
        return TestData.count("select count(*) from t_kem_queue where fsubid = ?", subId);
    }

    @Test
    void publishingToAPbcFlowSubscriptionStopsAtTheLicenceOthersGoOn() {
        long eventId = TestData.event("L" + TestData.id(), EventType.SDK, "1");
        long dataSourceId = TestData.dataSource(TestData.id(), "self");
        long pbc = TestData.subscription(eventId, dataSourceId, "B", "1", Retry.NO_RETRY, "2");
        KemException e = assertThrows(KemException.class, () -> service.publishBySubId(pbc, data));
        assertEquals(KemCommonError.CommonError.getCode(), e.getErrorCode().getCode());
        assertTrue(e.getMessage().contains("licence"), e.getMessage());
        assertEquals(0, queued(pbc));

        // Same event, data source, state, enable flag and retry as the refused subscription, so
        // the outcome differs only by the last argument.
        long plain = TestData.subscription(eventId, dataSourceId, "B", "1", Retry.NO_RETRY, "1");
        assertEquals(plain, (long) service.publishBySubId(plain, data).get(0).getSubId());
        assertEquals(1, queued(plain));
    }
}
