/*
 * Writes event trigger records to the kem_trigger_log entity and feeds trigger counts to
 * KemStatService. log derives status and counts from the publish results, success and fail set
 * them directly, and triggerLog2 takes the model as already filled; all four end in triggerLog.
 * triggerLog updates the record named by triggerLogId when that record loads and otherwise creates
 * a new one. Failures while writing are logged, not thrown.
 */
package kd.isc.kem.core.log;

import java.util.Objects;
import java.util.Optional;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ObjectConverter;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.dts.ImportDynamicObject;
import kd.isc.iscb.platform.core.util.CommonUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.kem.common.constants.Constants;
import kd.isc.kem.common.constants.EventType;
import kd.isc.kem.common.util.CollectionUtil;
import kd.isc.kem.common.util.JacksonUtil;
import kd.isc.kem.common.util.StringUtil;
import kd.isc.kem.core.event.EventPubInfo;
import kd.isc.kem.core.statdata.KemStatService;

/**
 * 事件触发日志
 * 请调用log或triggerLog2
 */
public class KemEventTriggerLogHelper {

    private static final Log LOG = LogFactory.getLog(KemEventTriggerLogHelper.class);

    /**
     * 根据事件发布结果记录触发日志
     *
     * @param model 触发日志参数
     */
    public static void log(TriggerLogModel model) {

        try {

            //该连接下没有订阅此事件
            if (CollectionUtil.isEmpty(model.getInfoList())) {

                model.setStatus(Constants.Meta.KemTriggerLog.Status.I);
                model.setAddTriggerCount(1);
                model.setAddSucTriggerCount(0);
                model.setAddFailTriggerCount(0);

                if (StringUtil.isBlank(model.getErrorMsg())) {
                    model.setErrorMsg(String.format("Cannot find the Subscription Data, eventId:%s, linkId:%s, messageId:%s. ",
                            model.getEventId(), model.getLinkId(), model.getMessageId()));
                }
                triggerLog(model);
                return;
            }

            //找出是否有成功的
            Optional<EventPubInfo> eventPubInfoOptional = model.getInfoList().stream()
                    .filter(EventPubInfo::isStatus)
                    .findFirst();

            if (eventPubInfoOptional.isPresent()) {
                //有订阅数据且处理成功(即下发成功)
                EventPubInfo eventPubInfo = eventPubInfoOptional.get();
                model.setEventId(eventPubInfo.getEventId());
                model.setStatus(Constants.Meta.KemTriggerLog.Status.S);
                model.setAddTriggerCount(1);
                model.setAddSucTriggerCount(1);
                model.setAddFailTriggerCount(0);

            } else {
                //订阅了数据也处理失败(即下发失败)
                EventPubInfo eventPubInfo = model.getInfoList().get(0);
                model.setEventId(eventPubInfo.getEventId());
                String errorMsg = eventPubInfo.isStatus() ? null : eventPubInfo.getSubErrCode() + " : " + eventPubInfo.getMsg();
                model.setStatus(Constants.Meta.KemTriggerLog.Status.F);
                model.setAddTriggerCount(1);
                model.setAddSucTriggerCount(0);
                model.setAddFailTriggerCount(1);
                model.setErrorMsg(errorMsg);
            }
            triggerLog(model);

        } catch (Exception e) {
            // Exceptions here are only logged, so the caller is not interrupted.
            LOG.error("KemEventTriggerLogHelper.log", e);
        }
    }

    /**
     * 触发成功
     *
     * @param model 事件触发发布，触发日志参数
     */
    public static void success(TriggerLogModel model) {

        // Counts 1, 1, 0 are deltas for the statistics and are used only when the model has no
        // positive triggerLogId yet.
        model.setStatus(Constants.Meta.KemTriggerLog.Status.S);
        model.setAddTriggerCount(1);
        model.setAddSucTriggerCount(1);
        model.setAddFailTriggerCount(0);
        triggerLog(model);
    }


    /**
     * 触发失败
     *
     * @param model 事件触发发布，触发日志参数
     */
    public static void fail(TriggerLogModel model) {

        // Counts 1, 0, 1; as with success, a positive triggerLogId turns this into an update of
        // that record.
        model.setStatus(Constants.Meta.KemTriggerLog.Status.F);
        model.setAddTriggerCount(1);
        model.setAddSucTriggerCount(0);
        model.setAddFailTriggerCount(1);
        triggerLog(model);
    }


    /**
     * 事件触发发布，记录触发日志
     *
     * @param model 事件触发发布，触发日志参数
     */
    public static void triggerLog2(TriggerLogModel model) {
        // Writes the model as given, so status and counts must already be set, since the record
        // stores status.name() and the statistics use the counts.
        triggerLog(model);
    }


    /**
     * 事件触发发布，触发日志
     *
     * @param model 事件触发发布，触发日志参数
     */
    private static void triggerLog(TriggerLogModel model) {

        try {
            if (isNullDbLink(model.getLinkId())) {
                return; // link为空时，不再记录到触发日志单中
            }

            if (model.getTriggerLogId() == null || model.getTriggerLogId() <= 0L) {
                // 新的触发日志才计入触发统计
                KemStatService.getInstance().collectTriggerCount(model.getAddTriggerCount(), model.getAddSucTriggerCount(), model.getAddFailTriggerCount());
            }

            // This check comes after the statistics call, so entity events are still counted even
            // though no record is written.
            if (EventType.ENTITY == model.getEventType()
                    ) {
                //实体事件不记录触发日志
                return;
            }

            DynamicObject dySubLog = null;

            if(Objects.nonNull(model.getTriggerLogId()) && model.getTriggerLogId() > 0L) {

                // A retry updates the existing record: status and error are replaced, repushcnt
                // goes up by one, and group and event are filled only if still empty.
                dySubLog = BusinessDataServiceHelper.loadSingle(model.getTriggerLogId(), "kem_trigger_log");
                if(Objects.nonNull(dySubLog)) {
                    dySubLog.set("status", model.getStatus().name());
                    // The error column keeps at most 200 characters and the full text goes to
                    // error_tag; data and ext below follow the same split.
                    dySubLog.set("error", kd.isc.iscb.util.misc.StringUtil.trim(model.getErrorMsg(), 200));
                    dySubLog.set("error_tag", model.getErrorMsg());
                    dySubLog.set("repushcnt", D.i(dySubLog.getInt("repushcnt")) + 1);
                    if (Objects.isNull(dySubLog.get("group"))) {
                        dySubLog.set("group", model.getLinkId());
                    }
                    if (Objects.isNull(dySubLog.get("event"))) {
                        dySubLog.set("event", model.getEventId());
                    }
                }

            }

            // Also reached when triggerLogId points to a record that does not load; a fresh record
            // with a newly generated id is created instead.
            if(dySubLog == null) {
                dySubLog = BusinessDataServiceHelper.newDynamicObject("kem_trigger_log");
                dySubLog.set("id", ID.genLongId());

                dySubLog.set("group", model.getLinkId());
                dySubLog.set("eventtype", model.getEventType().getCode());

                dySubLog.set("event", model.getEventId());
                dySubLog.set("status", model.getStatus().name());
                // canretry comes from the ext key "canretry", converted to Boolean with false as
                // the default, and is false when ext is null.
                dySubLog.set("canretry", model.getExt() != null && (Boolean) ObjectConverter.convert(model.getExt().get("canretry"), Boolean.class, false));
                dySubLog.set("repushcnt", 0);
                // The message id column keeps at most 50 characters.
                dySubLog.set("messageid", kd.isc.iscb.util.misc.StringUtil.trim(model.getMessageId(), 50));
                dySubLog.set("requestid", model.getRequestId());
                dySubLog.set("traceid", RequestContext.get().getTraceId());
                String data = JacksonUtil.writeValueAsString(model.getData());
                dySubLog.set("data", kd.isc.iscb.util.misc.StringUtil.trim(data, 200));
                dySubLog.set("data_tag", data);
                dySubLog.set("error", kd.isc.iscb.util.misc.StringUtil.trim(model.getErrorMsg(), 200));
                dySubLog.set("error_tag", model.getErrorMsg());
                String ext = JacksonUtil.writeValueAsString(model.getExt());
                dySubLog.set("ext", kd.isc.iscb.util.misc.StringUtil.trim(ext, 200));
                dySubLog.set("ext_tag", ext);
            }



            // Saved with ImportDynamicObject's option, and the operation result is passed to
            // CommonUtil.check; anything thrown there lands in the catch below.
            OperationResult operationResult = SaveServiceHelper.saveOperate("kem_trigger_log", new DynamicObject[]{dySubLog}, ImportDynamicObject.getOption());
            CommonUtil.check(operationResult);
        } catch (Throwable e) {
            //日志写不进去的时候，直接记录到文件中
            LOG.error("KemEventTriggerLogHelper.triggerLog", e);
        }
    }


    //判断link是否为空，目前始终返回false
    private static boolean isNullDbLink(Long linkId) {
        return false;
    }

}
