/*
 * Drives EventApiController.push the way the host does. push fills the ServiceApiContext request
 * and response and the OpenApiContext input before calling the controller, and clear resets that
 * shared static state after each test. The tests read back three things: the trigger log status
 * string, the published queue row, and the Accept header the controller sets on the response.
 * Cases cover a webhook publish, accepted and refused uuid forms, failures logged with status F,
 * and the publish endpoint, which stays disabled.
 */
package kd.isc.kem.core.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.openapi.kcf.context.OpenApiContext;
import kd.bos.openapi.service.context.ServiceApiContext;
import kd.isc.kem.TestData;
import kd.isc.kem.common.constants.EventType;
import kd.isc.kem.common.constants.Retry;
import kd.isc.kem.common.encrypt.KemSignEncryptHelper;
import kd.isc.kem.common.util.JacksonUtil;

class EventApiControllerTest {

    /**
     * Base push URL; each test appends a link id or its MD5, and the tests expect the body's
     * __kem_uuid__ to match that segment.
     */
    private static final String URL = "http://host/kapi/kem/event/push/";

    @AfterEach
    void clear() {
        ServiceApiContext.setRequest(null);
        ServiceApiContext.setResponse(null);
        OpenApiContext.setInputParameter(null);
        System.clearProperty("kem.maxBodySize");
    }

    /** As the host calls it for a request to url with the body given as key, value pairs. */
    private static CustomApiResult<Object> push(String url, Map<String, String> headers, Object... pairs) {
        Map<String, Object> data = new HashMap<>();
        // Arguments alternate key and value, so an odd count throws on pairs[i + 1]; values may be
        // null, as in the null uuid case.
        for (int i = 0; i < pairs.length; i += 2) {
            data.put((String) pairs[i], pairs[i + 1]);
        }
        ServiceApiContext.Request request = new ServiceApiContext.Request();
        request.setHttpRequestUrl(url);
        request.setRequestHeaders(headers);
        ServiceApiContext.setRequest(request);
        ServiceApiContext.setResponse(new ServiceApiContext.Response());
        // The same body goes in twice: as a JSON string in OpenApiContext and as the map argument
        // to push.
        OpenApiContext.setInputParameter(JacksonUtil.writeValueAsString(data));
        return new EventApiController().push(data);
    }

    /**
     * Concatenates fstatus of the matching trigger log rows in fid order, so a result such as
     * "IIFFF" lists one letter per logged call.
     */
    private static String logStatuses(String where, Object param) {
        return TestData.one("select listagg(fstatus, '') within group (order by fid) from t_kem_trigger_log where " + where, param);
    }

    private static String accept() {
        // Reads the Accept header the controller put on the response; the tests supply it through
        // KemRHAccept, either as a request header or as a body field.
        return ServiceApiContext.getResponse().getResponseHeaders().get("Accept");
    }

    private static long webhookSub(long link, String srcSubType) {
        long eventId = TestData.event("WH" + TestData.id(), EventType.WebHook, "1");
        return TestData.subscription(eventId, TestData.dataSource(link, "self"), "B", "1", Retry.NO_RETRY, srcSubType);
    }

    @Test
    @SuppressWarnings("unchecked")
    void pushPublishesTheBodyAsTheLinksWebhookEvent() {
        long link = TestData.id();
        long subId = webhookSub(link, "1");
        String marker = "m" + link;
        CustomApiResult<Object> result = push(URL + link, Collections.singletonMap("KemRHAccept", "text/plain"),
                "__kem_uuid__", String.valueOf(link), "marker", marker);
        assertTrue(result.isStatus());
        EventPubInfo info = ((CustomApiResult<List<EventPubInfo>>) ((Map<String, Object>) result.getData()).get("publishResult")).getData().get(0);
        assertEquals(subId, info.getSubId());
        // The queued row's data contains the marker, so the pushed body reached the queue.
        assertTrue(TestData.one("select fdata from t_kem_queue where fid = ?", info.getSubInstanceId()).contains(marker));
        assertEquals("text/plain", accept());
        assertEquals("S", logStatuses("fgroup = ?", link));
    }

    @Test
    void uuidMustBeTheLinkIdOrItsMd5() {
        long link = TestData.id();
        TestData.dataSource(link, "self");
        String md5 = KemSignEncryptHelper.md5(String.valueOf(link));
        assertTrue(push(URL + link, null, "__kem_uuid__", String.valueOf(link)).isStatus());
        // The MD5 form is accepted with a query string on the URL, and KemRHAccept given in the
        // body as "application_xml" comes back as "application/xml".
        assertTrue(push(URL + md5 + "?a=1", null, "__kem_uuid__", md5, "KemRHAccept", "application_xml").isStatus());
        assertEquals("application/xml", accept());
        // A wrong value, a missing one and the upper-case MD5 are all refused, so the MD5 match is
        // case-sensitive.
        for (String uuid : new String[]{"wrong", null, md5.toUpperCase()}) {
            CustomApiResult<Object> result = push(URL + link, null, "__kem_uuid__", uuid);
            assertFalse(result.isStatus());
            assertEquals("KEM_LOG:invalid request", result.getMessage());
        }
        // Published to no subscriber: I; refused: F.
        assertEquals("IIFFF", logStatuses("fgroup = ?", link));
    }

    @Test
    void failuresAreLoggedAsF() {
        String marker = "f" + TestData.id();
        CustomApiResult<Object> unknown = push(URL + "-1", null, "__kem_uuid__", "-1", "marker", marker);
        assertFalse(unknown.isStatus());
        assertTrue(unknown.getMessage().contains("No link matches"));

        long link = TestData.id();
        webhookSub(link, "2"); // a PBC flow subscription: the licence refuses the publish
        // The call still reports success although the publish was refused; only the trigger log
        // records the failure.
        assertTrue(push(URL + link, null, "__kem_uuid__", String.valueOf(link), "marker", marker).isStatus());

        // A 20-byte limit is below the serialised body carrying the marker, so this third push
        // fails as TooLarge.
        System.setProperty("kem.maxBodySize", "20");
        CustomApiResult<Object> large = push(URL + link, null, "__kem_uuid__", String.valueOf(link), "marker", marker);
        assertFalse(large.isStatus());
        assertEquals("TooLarge", large.getErrorCode());
        // All three calls carry the marker in their logged data, so the like filter selects
        // exactly these three rows.
        assertEquals("FFF", logStatuses("fdata_tag like ?", "%" + marker + "%"));
    }

    @Test
    void publishStaysDisabled() {
        assertFalse(new EventApiController().publish("E", 1L, new HashMap<>()).isStatus());
    }
}
