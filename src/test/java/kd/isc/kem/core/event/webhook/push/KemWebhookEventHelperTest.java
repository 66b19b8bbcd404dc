/*
 * Runs a local HttpServer on a free port. Its /hook handler records the method, the X-Token header
 * and the body in seen, replies "reply", and answers 500 when the URL has a query string, 200
 * otherwise. Tests push to a URL, push by link id through the webhook entry, and use the Object
 * form that chooses between them.
 */
package kd.isc.kem.core.event.webhook.push;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import kd.bos.openapi.common.result.CustomApiResult;
import kd.isc.kem.TestData;
import kd.isc.kem.common.constants.EventType;
import kd.isc.kem.common.constants.Retry;
import kd.isc.kem.common.exception.KemException;
import kd.isc.kem.core.event.EventPubInfo;

class KemWebhookEventHelperTest {

    private static HttpServer server;
    private static String url;
    /**
     * Volatile because the server's handler writes it while the test thread reads it after push
     * returns.
     */
    private static volatile String seen;

    @BeforeAll
    static void start() throws IOException {
        // Port 0 lets the system pick a free port; url is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/hook", exchange -> {
            // The \A delimiter makes Scanner return the whole body as a single token.
            seen = exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("X-Token") + " "
                    + new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next();
            byte[] reply = "reply".getBytes(StandardCharsets.UTF_8);
            // Any query string, such as ?fail, yields 500, which push turns into a KemException.
            exchange.sendResponseHeaders(exchange.getRequestURI().getQuery() == null ? 200 : 500, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/hook";
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    private static HashMap<String, Object> map(String key, Object value) {
        HashMap<String, Object> map = new HashMap<>();
        map.put(key, value);
        return map;
    }

    @Test
    void urlGetsAPostOfTheJsonBody() {
        assertEquals("reply", KemWebhookEventHelper.push(url, map("名", "值"), map("X-Token", "t")));
        // The body arrives as UTF-8 JSON with the non-ASCII key and value written out as
        // characters, alongside the custom header.
        assertEquals("POST t {\"名\":\"值\"}", seen);
        assertThrows(KemException.class, () -> KemWebhookEventHelper.push(url + "?fail", map("a", 1), null));
    }

    @Test
    @SuppressWarnings("unchecked")
    void linkIdGoesThroughTheWebhookEntry() {
        long link = TestData.id();
        long eventId = TestData.event("WH" + link, EventType.WebHook, "1");
        long subId = TestData.subscription(eventId, TestData.dataSource(link, "self"), "B", "1", Retry.NO_RETRY, "1");
        HashMap<String, Object> body = map("k", "v");
        // The link-id form publishes to the link's webhook event and returns the controller's
        // result, with publishResult inside its data.
        CustomApiResult<Object> result = (CustomApiResult<Object>) KemWebhookEventHelper.push(link, body, map("X-Token", "t"));
        assertTrue(result.isStatus());
        Object published = ((Map<String, Object>) result.getData()).get("publishResult");
        assertEquals(subId, ((CustomApiResult<List<EventPubInfo>>) published).getData().get(0).getSubId());
        assertEquals("S", TestData.one("select fstatus from t_kem_trigger_log where fgroup = ?", link));
        // push leaves the caller's body map with only its own entry.
        assertEquals(1, body.size());
    }

    @Test
    void objectFormPicksUrlOrLinkId() {
        assertEquals("reply", KemWebhookEventHelper.push((Object) url, map("a", 1), null));
        // Both a Long and a numeric String are taken as a link id; with no such link the result
        // fails, and its message ends with the push path for -7.
        for (Object linkId : new Object[]{-7L, "-7"}) {
            CustomApiResult<?> result = (CustomApiResult<?>) KemWebhookEventHelper.push(linkId, map("a", 1), null);
            assertFalse(result.isStatus());
            assertTrue(result.getMessage().endsWith("/push/-7"));
        }
        // A string with an ftp scheme is neither an accepted URL nor a link id, so it throws.
        assertThrows(KemException.class, () -> KemWebhookEventHelper.push((Object) "ftp://host/x", map("a", 1), null));
    }
}
