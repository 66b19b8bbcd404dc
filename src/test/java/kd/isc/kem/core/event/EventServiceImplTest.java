package kd.isc.kem.core.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.isc.kem.common.exception.KemException;
import kd.isc.kem.common.util.JacksonUtil;

class EventServiceImplTest {

    private final IEventService service = KemEventFactory.getEventService();

    @AfterEach
    void resetLimit() {
        System.clearProperty("kem.maxBodySize");
    }

    private String publishErrorCode(long subId, Map<String, Object> data) {
        KemException e = assertThrows(KemException.class, () -> service.publishBySubId(subId, data));
        return e.getErrorCode().getCode();
    }

    @Test
    void dataOverTheBodySizeIsTooLarge() {
        System.setProperty("kem.maxBodySize", "10");
        assertEquals("TooLarge", publishErrorCode(1L, Collections.singletonMap("text", "more than ten bytes")));
    }

    @Test
    void sizeLimitCountsBytesAndIsInclusive() {
        Map<String, Object> data = Collections.singletonMap("text", "事件数据");
        String json = JacksonUtil.writeValueAsString(data);
        int bytes = json.getBytes().length;
        // Fewer characters than bytes: a limit of the character count is still too small.
        System.setProperty("kem.maxBodySize", String.valueOf(json.length()));
        assertEquals("TooLarge", publishErrorCode(1L, data));
        // Exactly the limit passes the check and goes on to the subscription lookup.
        System.setProperty("kem.maxBodySize", String.valueOf(bytes));
        assertEquals("NotSubscribed", publishErrorCode(-1L, data));
    }
}
