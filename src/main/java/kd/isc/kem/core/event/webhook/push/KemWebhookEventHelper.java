/*
 * Sends an event payload to a webhook target, either by HTTP POST to an external http(s) URL or by
 * calling this module's own push controller in-process for a numeric link id. The Object overload
 * picks which path to take and throws KemException for a target that is neither. The URL path
 * opens one connection per call and disconnects it afterwards. The link path swaps the shared
 * service and OpenAPI context, then restores it.
 */
package kd.isc.kem.core.event.webhook.push;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import kd.bos.openapi.kcf.context.OpenApiContext;
import kd.bos.openapi.service.context.ServiceApiContext;
import kd.isc.kem.common.exception.KemException;
import kd.isc.kem.common.util.JacksonUtil;
import kd.isc.kem.core.event.EventApiController;
import kd.isc.kem.core.exception.KemCoreError;

/**
 * @description: Kem推送webhook事件帮助类
 */
public class KemWebhookEventHelper {
    private static final String HTTPS_PREFIX = "https://";
    private static final String HTTP_PREFIX = "http://";

    /**
     * Applied to both the connect timeout and the read timeout, in milliseconds: 60000 means 60
     * seconds for each.
     */
    private static final int TIMEOUT = 60000;

    /**
     * POSTs the body as JSON, with the headers, to the URL; returns the reply's body text. A
     * reply status of 400 or more throws.
     */
    public static Object push(String webhookUrl, HashMap<String, Object> body, HashMap<String, Object> header){
        if (!isUrl(webhookUrl)) {
            throw new KemException(KemCoreError.CoreError, "Not a webhook url: " + webhookUrl);
        }
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(webhookUrl).openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            conn.setDoOutput(true);
            // Set before the caller's headers, so a Content-Type entry in header replaces it;
            // header entries with null values are skipped rather than sent.
            conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            if (header != null) {
                for (Map.Entry<String, Object> entry : header.entrySet()) {
                    if (entry.getValue() != null) {
                        conn.setRequestProperty(entry.getKey(), String.valueOf(entry.getValue()));
                    }
                }
            }
            try (OutputStream out = conn.getOutputStream()) {
                out.write(JacksonUtil.writeValueAsString(body).getBytes(StandardCharsets.UTF_8));
            }
            int code = conn.getResponseCode();
            // A status of 400 or more carries its body on the error stream, so reading that stream
            // lets the thrown message include the server's reply text.
            String reply = read(code >= 400 ? conn.getErrorStream() : conn.getInputStream());
            if (code >= 400) {
                throw new KemException(KemCoreError.CoreError, "Webhook " + webhookUrl + " replied " + code + ": " + reply);
            }
            return reply;
        } catch (IOException e) {
            throw new KemException(e, KemCoreError.CoreError, "Webhook " + webhookUrl + " failed: " + e.getMessage());
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Pushes the body to the link's webhook entry in this module, as the host would call it:
     * the link id is the URL's last segment and the body's __kem_uuid__. Returns the entry's
     * CustomApiResult.
     */
    public static Object push(long linkId, HashMap<String, Object> body, HashMap<String, Object> header){
        // The body is copied so that adding __kem_uuid__ leaves the caller's map unchanged; a null
        // body becomes a map holding only the id.
        Map<String, Object> data = body == null ? new HashMap<String, Object>() : new HashMap<>(body);
        data.put("__kem_uuid__", String.valueOf(linkId));
        Map<String, String> headers = new HashMap<>();
        if (header != null) {
            for (Map.Entry<String, Object> entry : header.entrySet()) {
                if (entry.getValue() != null) {
                    headers.put(entry.getKey(), String.valueOf(entry.getValue()));
                }
            }
        }
        ServiceApiContext.Request request = new ServiceApiContext.Request();
        request.setHttpRequestUrl("/kem/event/push/" + linkId);
        request.setRequestHeaders(headers);
        request.setHttpQueryString(new HashMap<String, String>());

        // The current request, response and input parameter are saved and put back in finally, so
        // a caller already inside a request gets its own context again even if the controller
        // throws.
        ServiceApiContext.Request oldRequest = ServiceApiContext.getRequest();
        ServiceApiContext.Response oldResponse = ServiceApiContext.getResponse();
        String oldInput = OpenApiContext.getInputParameter();
        try {
            ServiceApiContext.setRequest(request);
            ServiceApiContext.setResponse(new ServiceApiContext.Response());
            OpenApiContext.setInputParameter(JacksonUtil.writeValueAsString(data));
            return new EventApiController().push(data);
        } finally {
            ServiceApiContext.setRequest(oldRequest);
            ServiceApiContext.setResponse(oldResponse);
            OpenApiContext.setInputParameter(oldInput);
        }
    }

    public static Object push(Object webhookUrlOrLinkId, HashMap<String, Object> body, HashMap<String, Object> header){
        if (webhookUrlOrLinkId instanceof Number) {
            return push(((Number) webhookUrlOrLinkId).longValue(), body, header);
        }
        String target = webhookUrlOrLinkId == null ? "" : String.valueOf(webhookUrlOrLinkId).trim();
        if (isUrl(target)) {
            return push(target, body, header);
        }
        long linkId;
        try {
            linkId = Long.parseLong(target);
        } catch (NumberFormatException e) {
            throw new KemException(KemCoreError.CoreError, "Neither a webhook url nor a link id: " + webhookUrlOrLinkId);
        }
        return push(linkId, body, header);
    }

    private static boolean isUrl(String text) {
        return text != null && (text.startsWith(HTTP_PREFIX) || text.startsWith(HTTPS_PREFIX));
    }

    /**
     * Decodes the whole reply as UTF-8 whatever charset it declares; a null stream, as for an
     * error reply without a body, yields an empty string.
     */
    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = input.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
