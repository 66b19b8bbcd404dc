/*
 * Exposes an OpenAPI webhook endpoint that receives a pushed body, resolves which link the request
 * belongs to, runs that link and records a trigger log for the outcome. The annotated push
 * collects the query string, headers and URL from the request context and optionally sets an
 * Accept response header. It then hands off to the six-argument push, which checks body size,
 * matches the link id against the uuid, builds a body/header/query map, executes the link and maps
 * the result or any exception into a CustomApiResult. The publish endpoint is disabled and returns
 * a fixed failure.
 */
package kd.isc.kem.core.event;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.validation.constraints.NotNull;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiRequestBody;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.openapi.kcf.context.OpenApiContext;
import kd.bos.openapi.service.context.ServiceApiContext;
import kd.isc.iscb.util.dt.D;
import kd.isc.kem.common.constants.EventType;
import kd.isc.kem.common.encrypt.KemSignEncryptHelper;
import kd.isc.kem.common.exception.ExceptionUtil;
import kd.isc.kem.common.exception.KemCommonError;
import kd.isc.kem.common.exception.KemException;
import kd.isc.kem.common.util.ConfigHelper;
import kd.isc.kem.common.util.JacksonUtil;
import kd.isc.kem.common.util.RequestContextUtil;
import kd.isc.kem.common.util.SerializationUtils;
import kd.isc.kem.common.util.StringUtil;
import kd.isc.kem.core.event.webhook.encrypt.WebhookUtil;
import kd.isc.kem.core.exception.KemCoreError;
import kd.isc.kem.core.log.KemEventTriggerLogHelper;
import kd.isc.kem.core.log.TriggerLogModel;
import kd.sdk.annotation.SdkInternal;

@SdkInternal
@ApiController(value = "kem", desc = "MLang_isc-kem-core_EventApiController_0")
@ApiMapping("/event")
public class EventApiController {

    private static final Log LOGGER = LogFactory.getLog(EventApiController.class);

    @ApiPostMapping(value = "/publish", desc = "MLang_isc-kem-core_EventApiController_1")
    public CustomApiResult<List<EventPubInfo>> publish(@NotNull @ApiParam("MLang_isc-kem-core_EventApiController_2") String eventNumber, @NotNull @ApiParam("MLang_isc-kem-core_EventApiController_3") long dataSourceId, @NotNull @ApiParam("MLang_isc-kem-core_EventApiController_4") Map<String, Object> data) {
        return CustomApiResult.fail("this api is disablee", "this api is disablee");
    }

    @ApiPostMapping(value = "/push/{__kem_uuid__}", desc = "MLang_isc-kem-core_EventApiController_5")
    public CustomApiResult<Object> push(@ApiRequestBody Map<String, Object> data) {
        // 取出请求参数
        Map<String, String> queryMap = ServiceApiContext.getRequest().getHttpQueryString();
        Map<String, String> headers = ServiceApiContext.getRequest().getRequestHeaders();
        String queryUrl = ServiceApiContext.getRequest().getHttpRequestUrl();

        // 设置accept
        String rhAccept = null;
        // A KemRHAccept request header takes priority. Only when it is absent is the body field of
        // that name used, with underscores turned into slashes (application_json becomes
        // application/json). The body field is removed only in that case, so it stays in data when
        // the header is present.
        if (headers != null) {
            rhAccept = headers.get("KemRHAccept");
        }
        if (rhAccept == null) {
            rhAccept = D.s(data.remove("KemRHAccept"));
            if (rhAccept != null) {
                rhAccept = rhAccept.replace("_", "/");
            }
        }
        // The response header map may not exist yet, so one is created and attached before Accept
        // is put.
        if (rhAccept != null) {
            Map<String, String> responseHeaders = ServiceApiContext.getResponse().getResponseHeaders();
            if (responseHeaders == null) {
                responseHeaders = new HashMap<>();
                ServiceApiContext.getResponse().setResponseHeaders(responseHeaders);
            }
            responseHeaders.put("Accept", rhAccept);
        }

        // A fresh request has no trigger log id, so null is passed.
        String requestId = RequestContextUtil.getRequestId(RequestContext.get());
        return push(data, queryMap, headers, queryUrl, null, requestId);

    }

    public CustomApiResult<Object> push(Map<String, Object> data, Map<String, String> queryMap, Map<String, String> headers, String queryUrl, Long triggerLogId, String requestId) {
        data.remove("openapisign");

        // 写入日志
        TriggerLogModel model = new TriggerLogModel();
        model.setData(data);
        model.setEventType(EventType.WebHook);
        model.setRequestId(requestId);
        model.setTriggerLogId(triggerLogId);

        // ext records the URL, headers and query for the trigger log. The uuid is removed from
        // data here, so it never reaches the link body.
        Map<String, Object> ext = new HashMap<>(8);
        ext.put("$RequestUrl$", queryUrl);
        ext.put("$header$", headers);
        ext.put("$QueryString$", queryMap);
        String uuid = D.s(data.remove("__kem_uuid__"));
        ext.put("__kem_uuid__", uuid);
        ext.put("canretry", Boolean.TRUE);
        model.setExt(ext);

        // Every step below, including the size check and a uuid mismatch, is caught, logged
        // through KemEventTriggerLogHelper.fail and returned as a failed result instead of
        // propagating.
        try {
            // 请求参数长度过大检查
            checkKemEventBodyLength();

            // 查找连接
            long linkId = WebhookUtil.findLinkId(headers, queryMap, queryUrl);
            model.setLinkId(linkId);

            // 验证uuid
            String linkIdStr = String.valueOf(linkId);
            // The uuid is accepted either as the plain link id or as its MD5 hash, so for link
            // 1001 it must be "1001" or md5("1001"). A null uuid fails both comparisons and is
            // rejected.
            if (!linkIdStr.equals(uuid)) {
                String uuidMD5 = KemSignEncryptHelper.md5(linkIdStr);
                if (!uuidMD5.equals(uuid)) {
                    // 无效请求
                    throw new KemException(KemCoreError.CoreError, "invalid request");
                }
            }

            // A HashMap body is cloned through SerializationUtils before the parameters are built;
            // other Map types are used as they are.
            Map<String, Object> newData = data;
            if (data instanceof HashMap) {
                newData = (Map) SerializationUtils.clone((HashMap) data);
            }
            Map<String, Object> dataParams = getWebhookMap(linkId, newData, headers, queryMap);
            dataParams.put("requestId", requestId);

            Object result = WebhookUtil.execute(linkId, dataParams);
            // A Map result may carry #MESSAGE_ID, publishResult, status/message and response
            // entries. Any other result is logged as a failure with its JSON form but is still
            // returned to the caller as success.
            if (result instanceof Map) {
                Map<String, Object> map = (Map) result;
                String messageId = D.s(map.get("#MESSAGE_ID"));
                model.setMessageId(messageId);
                try {
                    Object publishResult = map.get("publishResult");
                    // When publishResult is present, the per-subscription results decide the log
                    // entry. The value is converted with Jackson unless it is already a
                    // CustomApiResult.
                    if (publishResult != null) {
                        CustomApiResult<List<EventPubInfo>> customApiResult;
                        if (publishResult instanceof CustomApiResult) {
                            customApiResult = (CustomApiResult) publishResult;
                        } else {
                            customApiResult = JacksonUtil.convertValue(publishResult, new TypeReference<CustomApiResult<List<EventPubInfo>>>() {
                            });
                        }
                        model.setInfoList(customApiResult.getData());
                        model.setExt(ext);

                        KemEventTriggerLogHelper.log(model);
                    } else {
                        // Without publishResult, status decides success or failure, and a blank
                        // message is replaced by the whole result serialized to JSON.
                        boolean flag = D.x(map.get("status"));
                        if (flag) {
                            KemEventTriggerLogHelper.success(model);
                        } else {
                            String message = D.s(map.get("message"));
                            if (StringUtil.isBlank(message)) {
                                message = JacksonUtil.writeValueAsString(result);
                            }
                            model.setErrorMsg(message);
                            KemEventTriggerLogHelper.fail(model);
                        }
                    }
                } catch (Exception e) {
                    // Failures while logging are caught here, so they do not block the response
                    // below.
                    LOGGER.error("EventApiController.push-publishResult", e);
                    model.setEx(e);
                    KemEventTriggerLogHelper.fail(model);
                }

                // A response entry supplied by the link becomes the API payload instead of the
                // full result map.
                if (map.containsKey("response")) {
                    return CustomApiResult.success(map.get("response"));
                }
            } else {
                model.setErrorMsg(JacksonUtil.writeValueAsString(result));
                KemEventTriggerLogHelper.fail(model);
            }
            return CustomApiResult.success(result);
        } catch (KDException e) {
            LOGGER.error("EventApiController.push", e);
            model.setEx(e);
            KemEventTriggerLogHelper.fail(model);
            // A KDException keeps its own error code when it has one and otherwise gets the core
            // code. Both catch branches prefix the message with KEM_LOG:.
            String errorCode = e.getErrorCode() != null ? e.getErrorCode().getCode() : KemCoreError.CoreError.getCode();
            String errorMessage = "KEM_LOG:" + ExceptionUtil.getMessage(e);
            return CustomApiResult.fail(errorCode, errorMessage);

        } catch (Throwable e) {
            LOGGER.error("EventApiController.push", e);
            model.setEx(e);
            KemEventTriggerLogHelper.fail(model);
            String errorMessage = "KEM_LOG:" + ExceptionUtil.getMessage2(e);
            return CustomApiResult.fail(KemCoreError.CoreError.getCode(), errorMessage);
        }
    }

    private static Map<String, Object> getWebhookMap(long linkId, Map<String, Object> body, Map<String, String> headers,
                                                     Map<String, String> queryMap) {
        Map<String, Object> map = getWebhookMap(body, headers, queryMap);
        map.put("linkId", linkId);
        return map;
    }

    /**
     * Builds the map the link runs with. Body, header and query are each copied, so removing
     * openapisign and accountId leaves the caller's maps unchanged, and null headers or query stay
     * null.
     */
    private static Map<String, Object> getWebhookMap(Map<String, Object> body, Map<String, String> headers, Map<String, String> queryMap) {
        Map<String, Object> dataParams = new HashMap<>(5);
        dataParams.put("body", new LinkedHashMap(body));
        Map<String, String> header = headers == null ? null : new HashMap<>(headers);
        if (header != null) {
            header.remove("openapisign");
            header.remove("accountId");
        }
        dataParams.put("header", header);

        Map<String, String> query = queryMap == null ? null : new HashMap<>(queryMap);
        if (query != null) {
            query.remove("openapisign");
            query.remove("accountId");
        }
        dataParams.put("query", query);

        return dataParams;
    }


    /**
     * 请求参数长度检查
     */
    private void checkKemEventBodyLength() {
        // The check runs only when OpenAPI captured a raw input parameter, measured in bytes in
        // the default charset. With a limit of 1000, a 1001-byte body throws TooLarge while
        // exactly 1000 passes.
        if (OpenApiContext.getInputParameter() != null) {
            int maxLength = ConfigHelper.getKemMaxBodySize();
            int length = OpenApiContext.getInputParameter() == null ? 0 : OpenApiContext.getInputParameter().getBytes().length;
            if (length > maxLength) {
                String msg = String.format("The event body size is too long. Only %s bytes are allowed, but the current event body size is %s bytes.", maxLength, length);
                throw new KemException(KemCommonError.TooLarge, msg);
            }
        }
    }

}
