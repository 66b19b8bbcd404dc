/*
 * Creates and deletes kem_subscribe_src records for PBC flow definitions, and builds sample output
 * data for an event. Each flow owns at most one record, which is found by source type "2" and the
 * flow definition id. Creation checks the flow and the event, then fills a new or reused record
 * with a single PBC target entry. It saves the record, then submits it by the saved id, and
 * deletes the saved record if the submit fails. getEventExample turns an event's parameter rows
 * into a nested map by recursing over their parent ids. Every executeOperate call here takes its
 * options from getOperateOption.
 */
package kd.isc.kem.core.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.ISVServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.isc.kem.common.constants.ParamType;
import kd.isc.kem.common.exception.KemException;
import kd.isc.kem.common.model.SubscribeDto;
import kd.isc.kem.common.util.CollectionUtil;
import kd.isc.kem.common.util.JacksonUtil;
import kd.isc.kem.common.util.KemAssert;
import kd.isc.kem.common.util.StringUtil;
import kd.isc.kem.core.event.KemEventFactory;
import kd.isc.kem.core.exception.KemCoreError;

public class KemHelper {

    private static final Log LOGGER = LogFactory.getLog(KemHelper.class);
    /**
     * 事件订阅源单entity，标识
     */
    private static final String FORM_KEM_SUBSCRIBE = "kem_subscribe_src";
    private static final String ID = "Id";
    private static final String KEY_TARGET_ENTRY = "target_entry";
    private static final String KEY_NUMBER = "number";
    private static final String KEY_NAME = "name";
    private static final String KEY_DESC = "desc";
    private static final String KEY_RETRY = "retry";
    private static final String KEY_SUBID = "subid";
    /**
     * 事件订阅源单，触发方式标识
     */
    private static final String KEY_TRIGGERTYPE = "triggertype";
    private static final String KEY_PBC_FLOW = "pbc_flow";
    private static final String KEY_TARGETAPPNAME = "targetappname";
    private static final String KEY_ACTIONTYPE = "actiontype";
    private static final String KEY_TARGETTYPE = "targetType";
    private static final String KEY_ACTIONNAME = "actionname";
    private static final String KEY_ACTION_BASETYPE = "action_basetype";
    private static final String KEY_ACTION_BASEDATA = "action_basedata";
    private static final String KEY_ACTIONCONFIG_TAG = "actionconfig_tag";
    private static final String KEY_ENABLE = "enable";
    private static final String KEY_EVENTID = "eventid";
    private static final String KEY_STATUS = "status";
    private static final String KEY_CREATOR = "creator";
    private static final String KEY_EVENTDATASOURCEID = "eventdatasourceid";
    private static final String KEY_SRCSUBTYPE = "srcsubtype";
    private static final String KEY_SRCSUBID = "srcsubid";
    private static final String KEY_ISVID = "isvid";

    /**
     * pbc流程订阅
     */
    public static long createSubscribeByPbc(SubscribeDto dto) {
        LOGGER.info("KEM_LOG:" + dto.toString());

        // Only Id, number, name and comment are read. The number prefixes the subscription number,
        // and the name fills the subscription name, the target app name and the action name.
        DynamicObject pbcFlow = QueryServiceHelper.queryOne("pbc_flow_def",
                "Id,number,name,comment",
                new QFilter("id", "=", dto.getPbcFlowDefineId()).toArray());
        if (pbcFlow == null) {
            throw new KemException(KemCoreError.CoreError, "pbc flow def “" + dto.getPbcFlowDefineId() + "” not found");
        }
        //检查事件是否存在
        DynamicObject event = BusinessDataServiceHelper.loadSingleFromCache("kem_event",
                new QFilter(KEY_NUMBER, "=", dto.getEventNumber()).toArray());
        if (event == null) {
            throw new KemException(KemCoreError.CoreError, "event “" + dto.getEventNumber() + "” not found");
        }
        // An event whose enable value is the string "0" is rejected; any other value passes.
        if (event.getString(KEY_ENABLE).equals("0")) {
            throw new KemException(KemCoreError.CoreError, "event “" + dto.getEventNumber() + "” is disable");
        }
        StringBuilder bizNum = new StringBuilder();
        // The subscription number is the flow number, an underscore and a newly generated id. For
        // example, flow number F01 and generated id 123 give F01_123. A new number is made on
        // every call, even when an existing record is reused.
        bizNum.append(pbcFlow.getString(KEY_NUMBER)).append('_').append(DBServiceHelper.genStringIds(FORM_KEM_SUBSCRIBE, 1)[0]);

        // The record is looked up by source type "2" and the flow definition id. A second call for
        // the same flow overwrites that record instead of adding another.
        DynamicObject formData = BusinessDataServiceHelper.loadSingle(FORM_KEM_SUBSCRIBE,
                new QFilter(KEY_SRCSUBTYPE, "=", "2")
                        .and(new QFilter(KEY_SRCSUBID, "=", Long.valueOf(dto.getPbcFlowDefineId()))).toArray());

        if (null == formData) {
            formData = BusinessDataServiceHelper.newDynamicObject(FORM_KEM_SUBSCRIBE);
            formData.set(KEY_SRCSUBID, dto.getPbcFlowDefineId());
            formData.set(KEY_SRCSUBTYPE, "2");
        } else {
            // A reused record with status B stops the call. Records with any other status are
            // overwritten and set back to status A below.
            if ("B".equals(formData.getString(KEY_STATUS))) {
                throw new KemException(KemCoreError.CoreError, ResManager.loadKDString("订阅发布失败：存在相同数据，请修改。", "KemHelper_0", "isc-kem-core"));
            }
        }
        formData.set(KEY_NUMBER, bizNum.toString());
        formData.set(KEY_NAME, pbcFlow.getString(KEY_NAME));
        String appId = ISVServiceHelper.getISVInfo().getId();
        formData.set(KEY_ISVID, appId);
        formData.set(KEY_DESC, ResManager.loadKDString("PBC同步创建事件订阅", "KemHelper_1", "isc-kem-core"));

        //设置重试策略
        formData.set(KEY_RETRY, dto.getRetry().getCode());
        //主单基础信息设置
        formData.set(KEY_TRIGGERTYPE, "1");
        // Trigger type 1, period 1 and trigger period 0 are fixed for every PBC subscription made
        // here.
        formData.set("period", 1);
        formData.set("triggerperiod", "0");

        formData.set(KEY_EVENTID, event);

        //pbc来源流程名字
        formData.set(KEY_TARGETAPPNAME, pbcFlow.getString(KEY_NAME));
        formData.set(KEY_STATUS, "A");
        formData.set(KEY_ENABLE, "1");
        formData.set(KEY_CREATOR, RequestContext.get().getUserId());
        formData.set("version", 1);
        formData.set("founderid", 0L);
        DynamicObject dataSource = QueryServiceHelper.queryOne("isc_data_source", "Id",
                        new QFilter(KEY_NUMBER, "=", dto.getDataSourceNumber()).toArray());
        // If no data source matches the DTO's number, the field is set to null and creation
        // continues.
        formData.set(KEY_EVENTDATASOURCEID, dataSource != null ? dataSource.get("Id") : null);

        DynamicObjectCollection targetEntries = formData.getDynamicObjectCollection(KEY_TARGET_ENTRY);

        // Clearing the entries first leaves a reused record with exactly one target entry, the PBC
        // action built below.
        targetEntries.clear();

        DynamicObject targetEntry = new DynamicObject(targetEntries.getDynamicObjectType());
        DynamicObject actionType = QueryServiceHelper.queryOne("kem_actiontype",
                "id",
                new QFilter(KEY_NUMBER, "=", "pbc").toArray());
        targetEntry.set(KEY_ACTIONTYPE, actionType.get("Id"));

        // The action config is stored as a JSON string holding target type pbc and the flow's id,
        // number, name and comment.
        Map<String, Object> param = new HashMap<>(2);
        param.put(KEY_TARGETTYPE, "pbc");
        param.put(KEY_PBC_FLOW, dto.getPbcFlowDefineId());
        param.put(KEY_NUMBER, pbcFlow.get(KEY_NUMBER));
        param.put(KEY_NAME, pbcFlow.getString(KEY_NAME));
        param.put(KEY_DESC, pbcFlow.get("comment"));
        targetEntry.set(KEY_ACTIONCONFIG_TAG, JacksonUtil.writeValueAsString(param));
        targetEntry.set(KEY_ACTIONNAME, pbcFlow.getString(KEY_NAME));
        try {
            targetEntry.set(KEY_ACTION_BASETYPE, pbcFlow.getDynamicObjectType().getName());
            targetEntry.set(KEY_ACTION_BASEDATA, pbcFlow);
        } catch (Exception ignore) {
        }
        targetEntries.add(targetEntry);


        Object pk = null;
        OperationResult result = OperationServiceHelper.executeOperate("save", FORM_KEM_SUBSCRIBE, new DynamicObject[]{formData}, getOperateOption());
        // The event service cache is cleared right after the save, whether or not the save
        // succeeded.
        KemEventFactory.getEventService().clearCache();
        if (result.isSuccess()) {
            // Submit uses the primary key returned by save, because a newly created record has no
            // id before it is saved. pk keeps it, so that a failed submit deletes the saved record.
            pk = result.getSuccessPkIds().get(0);
            result = OperationServiceHelper.executeOperate("submit", FORM_KEM_SUBSCRIBE, new Object[]{result.getSuccessPkIds().get(0)}, getOperateOption());
            if (result.isSuccess()) {
                // The id returned by submit is cast to long, so it must be a Long. This id is what
                // the caller receives.
                return (long) result.getSuccessPkIds().get(0);
            } else {
                try {
                    // A failed delete is only logged, so the exception thrown below still carries
                    // the submit error.
                    DeleteServiceHelper.delete(formData.getDynamicObjectType(), new Object[]{pk});
                } catch (Exception e) {
                    LOGGER.error("KEM_LOG:" + dto, e);
                }
                LOGGER.error(result.getMessage());
                throw new KemException(KemCoreError.CoreError, String.format(ResManager.loadKDString("订阅发布失败：%s", "KemHelper_2", "isc-kem-core"), result.getMessage()));
            }
        }
        // This point is reached only when save fails. No record id exists then, so nothing needs
        // deleting.
        LOGGER.error(result.getMessage());
        throw new KemException(KemCoreError.CoreError, String.format(ResManager.loadKDString("订阅保存失败：%s", "KemHelper_3", "isc-kem-core"), result.getMessage()));
    }

    /**
     * 当前为空实现
     */
    public static void unSubmitSubscribeByPbc(SubscribeDto dto) {
    }


    /**
     * pbc流程删除订阅
     */
    public static void deleteSubscribeByPbc(SubscribeDto dto) {
        LOGGER.info("KEM_LOG:" + dto.toString());

        // The flow definition and the event must both exist before the subscription is looked up.
        // Unlike creation, a disabled event does not block deletion.
        DynamicObject pbcFlow = QueryServiceHelper.queryOne("pbc_flow_def",
                "Id,number,name",
                new QFilter("id", "=", dto.getPbcFlowDefineId()).toArray());
        if (pbcFlow == null) {
            throw new KemException(KemCoreError.CoreError, "pbc flow def “" + dto.getPbcFlowDefineId() + "” not found");
        }
        DynamicObject event = BusinessDataServiceHelper.loadSingleFromCache("kem_event",
                new QFilter(KEY_NUMBER, "=", dto.getEventNumber()).toArray());
        if (event == null) {
            throw new KemException(KemCoreError.CoreError, "event “" + dto.getEventNumber() + "” not found");
        }

        // The lookup matches creation: the record with source type 2 for this flow id. A missing
        // record raises an error instead of being treated as already deleted.
        DynamicObject formData = BusinessDataServiceHelper.loadSingle("kem_subscribe_src",
                new QFilter("srcsubtype", "=", "2")
                        .and(new QFilter("srcsubid", "=", Long.valueOf(dto.getPbcFlowDefineId()))).toArray());
        if (formData == null) {
            throw new KemException(KemCoreError.CoreError, "Subscribe “" + dto + "” not found");
        }

        Exception ke = null;
        List<String> resultInfo = new ArrayList<>();

        // Any exception from the delete, or a result that is not a success, is logged and
        // rethrown as KemException, with its message wrapped in a list, e.g. "[msg]".
        try {
            //只要单据本身存在，就需要进行删除操作。
            OperationResult result = OperationServiceHelper.executeOperate("delete",
                    FORM_KEM_SUBSCRIBE, new Object[]{formData.get(ID)},
                    getOperateOption());
            if (!result.isSuccess()) {
                throw new KemException(KemCoreError.CoreError, result.getMessage());
            }

        } catch (Exception e) {
            LOGGER.error("KEM_LOG:" + dto, e);
            ke = e;
            resultInfo.add(e.getMessage());
        }
        if (ke != null) {
            throw new KemException(ke, KemCoreError.CoreError, resultInfo.toString());
        }
    }


    /**
     * 根据事件获取输出参数示例数据
     *
     * @param eventId 事件id
     */
    public static Map<String, Object> getEventExample(long eventId) {
        // Ids of zero or less fail this check before any load.
        KemAssert.isTrue(eventId > 0, "eventId must be not null");
        DynamicObject event = BusinessDataServiceHelper.loadSingle(eventId, "kem_event");
        KemAssert.notNull(event, "eventId not exist");
        DynamicObjectCollection dataEntry = event.getDynamicObjectCollection("data_entry");
        if (CollectionUtil.isEmpty(dataEntry)) {
            return Collections.emptyMap();
        } else {
            // Rows are grouped by pid. Top-level parameters carry pid 0, which is where the
            // recursion starts.
            Map<Long, List<DynamicObject>> parentMap = dataEntry.stream().collect(Collectors.groupingBy(it -> it.getLong("pid")));
            return getEventExample(0L, parentMap);
        }
    }

    /**
     * Builds one level of the map, with each child row of parentId stored under its paraname.
     * Removing the group from parentMap means each group is used at most once, so a pid cycle ends
     * in an empty map instead of endless recursion. Rows whose pid chain never reaches 0 are left
     * out.
     */
    private static Map<String, Object> getEventExample(Long parentId, Map<Long, List<DynamicObject>> parentMap) {
        List<DynamicObject> dataEntry = parentMap.remove(parentId);
        if (CollectionUtils.isEmpty(dataEntry)) {
            return Collections.emptyMap();
        }
        Map<String, Object> stringObjectMap = new HashMap<>(dataEntry.size());
        Object value;
        for (DynamicObject entry : dataEntry) {
            ParamType dataTypeByCode = ParamType.getParamType(entry.getString("paratype"));
            String itemName = entry.getString("paraname");
            boolean ismultivalue = entry.getBoolean("ismultivalue");
            switch (dataTypeByCode) {
                case Struct:
                    Map<String, Object> eventExample = getEventExample(entry.getLong("Id"), parentMap);
                    // Example: a Struct row "order" (Id 10, pid 0) with a child "amount" (pid 10)
                    // yields {order={amount=...}}. If "order" is multi-valued, the result is
                    // {order=[{amount=...}]}, a one-element list.
                    value = ismultivalue ? Collections.singletonList(eventExample) : eventExample;
                    break;
                default:
                    value = getExampleValue(itemName, ismultivalue, entry.getString("data_example"), dataTypeByCode);
                    break;
            }
            // Rows at the same level with the same paraname overwrite each other, so the last row
            // wins.
            stringObjectMap.put(itemName, value);
        }
        return stringObjectMap;
    }

    /**
     * A blank example, or one that fails conversion or validation, falls back to the type's
     * default example for single or multiple values. Failures are logged, not thrown.
     */
    private static Object getExampleValue(String itemName, boolean ismultivalue, String exampleValue, ParamType dataTypeByCode) {
        if (StringUtil.isBlank(exampleValue)) {
            return dataTypeByCode.getExample(ismultivalue);
        }
        try {
            // 如果示例数据不是个json，就当个普通字符串传
            String json = JacksonUtil.isJson(exampleValue) ? exampleValue : JacksonUtil.writeValueAsString(exampleValue);
            dataTypeByCode.validator(itemName, json, ismultivalue);
            // The returned value is the tree parsed from the JSON text, not the raw string.
            return JacksonUtil.readTree(json);
        } catch (Exception e) {
            LOGGER.error("KEM_LOG:" + exampleValue, e);
            return dataTypeByCode.getExample(ismultivalue);
        }
    }


    /**
     * A new option is built on each call and passed to every executeOperate call in this class:
     * save, submit and delete. Both variables are set to the string "true".
     */
    private static OperateOption getOperateOption() {
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("ishasright", String.valueOf(true));
        operateOption.setVariableValue("skipCheckDataPermission", String.valueOf(true));
        return operateOption;
    }


}
