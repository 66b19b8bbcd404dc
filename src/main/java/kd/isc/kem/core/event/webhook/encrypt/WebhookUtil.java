/*
 * Serves webhook calls in two steps. findLinkId takes the last path segment of the request URL and
 * matches it against every link id in t_isc_database_link, either as the plain id or as its MD5.
 * execute then publishes the request body once per enabled WebHook event through the event service
 * with that link. execute returns a one-entry map under publishResult.
 */
package kd.isc.kem.core.event.webhook.encrypt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.kem.common.constants.Constants;
import kd.isc.kem.common.constants.EventType;
import kd.isc.kem.common.encrypt.KemSignEncryptHelper;
import kd.isc.kem.common.exception.KemException;
import kd.isc.kem.common.util.StringUtil;
import kd.isc.kem.core.event.EventPubInfo;
import kd.isc.kem.core.event.IEventService;
import kd.isc.kem.core.event.KemEventFactory;
import kd.isc.kem.core.exception.KemCoreError;

/**
 * The module's webhook entry: finds the link of a request and publishes its body.
 */
public class WebhookUtil {

    private WebhookUtil() {
    }

    /**
     * The link is the last path segment of the URL: a link id (t_isc_database_link.fid) or the
     * MD5 of one.
     *
     * @throws KemException when no link matches
     */
    public static long findLinkId(Map<String, String> headers, Map<String, String> queryMap, String requestUrl) {
        // For example, "/kem/webhook/123/?a=1" gives "123".
        String key = lastSegment(requestUrl);
        // An empty key, from a null URL or a path made only of slashes, skips the query and goes
        // straight to the exception.
        if (!key.isEmpty()) {
            // Loads every link id, because an MD5 key can only be matched by hashing each
            // candidate id.
            List<Long> linkIds = DB.query(Constants.KemDBRoute.DB_ISCB_ROUTE, "select fid from t_isc_database_link",
                    rs -> {
                        List<Long> ids = new ArrayList<>();
                        while (rs.next()) {
                            ids.add(rs.getLong(1));
                        }
                        return ids;
                    });
            for (Long linkId : linkIds) {
                String idText = String.valueOf(linkId);
                // The first link in query order whose id text or MD5 equals the key wins.
                if (idText.equals(key) || KemSignEncryptHelper.md5(idText).equals(key)) {
                    return linkId;
                }
            }
        }
        throw new KemException(KemCoreError.CoreError, "No link matches the webhook url: " + requestUrl);
    }

    private static String lastSegment(String url) {
        if (url == null) {
            return "";
        }
        String path = url;
        // The query and fragment are cut before trailing slashes are trimmed, so "/a/b/?x=1"
        // becomes "/a/b".
        int end = indexOfAny(path, '?', '#');
        if (end >= 0) {
            path = path.substring(0, end);
        }
        while (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        // With no slash left, lastIndexOf gives -1 and the whole remaining text is returned.
        return path.substring(path.lastIndexOf('/') + 1);
    }

    private static int indexOfAny(String text, char a, char b) {
        int i = text.indexOf(a);
        int j = text.indexOf(b);
        // Returns the earlier of the two positions, or -1 only when neither character occurs.
        return i < 0 ? j : (j < 0 ? i : Math.min(i, j));
    }

    /**
     * Publishes params "body" as each enabled WebHook event on the link. Returns a map whose
     * "publishResult" is the result of the one event, or one success result listing the entries
     * of several (an empty list when there is no such event).
     */
    @SuppressWarnings("unchecked")
    public static Object execute(long linkId, Map<String, Object> params) {
        Map<String, Object> body = (Map<String, Object>) params.get("body");
        String requestId = (String) params.get("requestId");
        // Selects every enabled WebHook event whatever its link, comparing the event type as the
        // text of the WebHook code. Rows with a blank eventuuid are skipped below.
        QFilter filter = new QFilter("eventtype", "=", String.valueOf(EventType.WebHook.getCode()))
                .and("enable", "=", "1");
        List<String> uuids = new ArrayList<>();
        for (DynamicObject event : QueryServiceHelper.query("kem_event", "id,eventuuid", filter.toArray())) {
            String uuid = event.getString("eventuuid");
            if (!StringUtil.isBlank(uuid)) {
                uuids.add(uuid);
            }
        }

        IEventService service = KemEventFactory.getEventService();
        CustomApiResult<List<EventPubInfo>> publishResult;
        // A single event returns its own CustomApiResult unchanged, even a failed one. Zero or
        // several events are merged into one success result: a result whose data is null adds
        // nothing, and zero events give an empty list.
        if (uuids.size() == 1) {
            publishResult = service.publishByUUID(uuids.get(0), linkId, body, requestId);
        } else {
            List<EventPubInfo> infos = new ArrayList<>();
            for (String uuid : uuids) {
                List<EventPubInfo> data = service.publishByUUID(uuid, linkId, body, requestId).getData();
                if (data != null) {
                    infos.addAll(data);
                }
            }
            publishResult = CustomApiResult.success(infos);
        }
        Map<String, Object> result = new HashMap<>(2);
        result.put("publishResult", publishResult);
        return result;
    }
}
