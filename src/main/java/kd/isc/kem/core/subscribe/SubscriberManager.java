/*
 * Runs published subscriptions and retries failed ones. A normal run loads the definition with
 * status B, builds a KemSubscriber, writes a Prepare log keyed by the message id, executes it and
 * reports the elapsed milliseconds to KemStatService. A subscription retry turns a node output
 * into event data and reruns the whole subscription under a newly generated instance id. A target
 * retry keeps the given instance id and request id. It refuses to run while a queued action
 * message for the same target is pending or once that target has a success log, then passes the
 * model to KemSubscriber.executeTargetRetry. Retries also accept subscriptions with status F.
 */
package kd.isc.kem.core.subscribe;

import com.google.common.base.Stopwatch;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithEntityEntryDistinctable;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.kem.common.constants.ConfigConstant;
import kd.isc.kem.common.constants.Constants;
import kd.isc.kem.common.constants.LogStatus;
import kd.isc.kem.common.constants.NodeLogStatus;
import kd.isc.kem.common.exception.KemException;
import kd.isc.kem.common.util.JacksonUtil;
import kd.isc.kem.core.event.Event;
import kd.isc.kem.core.event.EventServiceImpl;
import kd.isc.kem.core.exception.KemCoreError;
import kd.isc.kem.core.queue.KemQueueType;
import kd.isc.kem.core.statdata.KemStatService;
import kd.isc.kem.core.subscribe.builder.Subscriber;
import kd.isc.kem.core.subscribe.definition.NodeType;
import kd.isc.kem.core.subscribe.handler.LogHandler;
import kd.isc.kem.core.subscribe.model.NodeOutput;
import kd.isc.kem.core.subscribe.model.SubscribeInfo;
import kd.isc.kem.core.subscribe.model.TargetRetryModel;
import kd.isc.kem.core.subscribe.subscriber.KemSubscriber;
import kd.sdk.annotation.SdkInternal;

/*
 * 订阅触发入口，公共的执行器
 * not open as yet.
 */
@SdkInternal
public class SubscriberManager {

    private static final Log LOG = LogFactory.getLog(SubscriberManager.class);

    /**
     * The subscription instance id doubles as the message id under which the log is initialised.
     */
    public static void execute(SubscribeInfo info) {
        execute(info.getSubInstanceId(), info);
    }

    /**
     * This path is never a retry, so only subscriptions with status B pass the check below.
     */
    public static void execute(long msgId, SubscribeInfo info) {
        execute(msgId, info, false);
    }

    private static void execute(long msgId, SubscribeInfo info, boolean isRetry) {
        // Fails before any log row is written when the subscription is missing or not in an
        // accepted status.
        DynamicObject sub = getSubPublish(info.getSubId(), isRetry);
        if (sub == null) {
            throw new KemException(KemCoreError.CoreError, "subId: " + info.getSubId() + " does not exist or subscription is not published.");
        }
        // getSubscriber writes the Prepare log before execution, so a log row exists even if
        // execute throws.
        Subscriber subscriber = getSubscriber(msgId, info);
        Stopwatch stopwatch = Stopwatch.createStarted();
        // The cost is recorded only when execute returns normally; an exception skips the
        // statistics call.
        subscriber.execute();
        // 统计使用时长
        KemStatService.getInstance().subInstCost(info, stopwatch.stop().elapsed(TimeUnit.MILLISECONDS));
    }

    /**
     * 失败重试订阅，重新执行订阅
     * @param subId
     * @param sourceNodeOutput
     */
    public static void retrySub (long subId, NodeOutput sourceNodeOutput) {
        retrySub(subId, sourceNodeOutput, null);
    }

    public static void retrySub (long subId, NodeOutput sourceNodeOutput, String requestId) {
        // A null instance id makes getSubscribeInfo generate a new one, so the retry is logged as
        // a new instance whose event data is the source node output.
        SubscribeInfo subInfo = getSubscribeInfo(null, subId, sourceNodeOutput.getOutput(), true, requestId);
        // The retry flag lets disabled (F) subscriptions run as well as published ones.
        execute(subInfo.getSubInstanceId(), subInfo, true);
    }

    // 订阅详情，用来拼接事件数据
    private static SubscribeInfo getSubscribeInfo(Long subInstanceId, long subId, Map<String, Object> eventData, boolean isRetry, String requestId) {
        DynamicObject sub = getSubPublish(subId, isRetry);
        if (sub == null) {
            throw new KemException(KemCoreError.CoreError, "subId: " + subId + " does not exist or subscription is not published.");
        }
        long eventId = sub.getLong("eventid.id");
        long dataSourceId = sub.getLong("eventdatasourceid.id");
        // 拼装事件数据
        Event event = EventServiceImpl.getEvent(eventId, dataSourceId, (eventData == null) ? Collections.emptyMap() : eventData);

        // Example: a null, 0 or negative subscriptionInstanceId gets a freshly generated id, while
        // 123 is kept, which is how target retries stay on their original instance.
        long insId = subInstanceId != null && subInstanceId > 0 ? subInstanceId : ID.genLongId();
        // The date is the moment of this call, not of the original event; founder and number come
        // from the loaded definition.
        return new SubscribeInfo(insId, subId, sub.getLong("founderid"),
                sub.getString("number"), event, new Date(), requestId);
    }

    /**
     * 失败重试目标，若未指定请求编号，则按照订阅历史订阅实例ID获取
     * @param subInstanceId
     * @param subId
     * @param nodeOutput
     * @param targetId
     * @param retrySeq 重试顺序
     */
    public static void retryTarget (long subInstanceId, long subId, NodeOutput nodeOutput, long targetId, int retrySeq) {
        // 获取对应的请求号
        String sql = "select frequestid from t_kem_nodelog where flogid = ?";
        // If no node log row matches the instance id, requestId stays null and the retry proceeds
        // without one.
        String requestId = DB.query(Constants.KemDBRoute.DB_ISCB_ROUTE, sql, new Object[]{subInstanceId}, it -> it.next() ? it.getString("frequestid") : null);
        retryTarget(subInstanceId, subId, nodeOutput, targetId, retrySeq, requestId);
    }

    public static void retryTarget (long subInstanceId, long subId, NodeOutput nodeOutput, long targetId, int retrySeq, String requestId) {
        // A null node output becomes null data, which getSubscribeInfo replaces with an empty map
        // before building the event.
        Map<String, Object> data = nodeOutput == null ? null : nodeOutput.getOutput();
        retryTarget(subInstanceId, subId, targetId, retrySeq, requestId, data);
    }

    public static void retryTarget (long subInstanceId, long subId, long targetId, int retrySeq, Map<String, Object> data) {
        // 获取对应的请求号
        String sql = "select frequestid from t_kem_nodelog where flogid = ?";
        // Same request id lookup as the NodeOutput overload, for callers that already hold the raw
        // data map.
        String requestId = DB.query(Constants.KemDBRoute.DB_ISCB_ROUTE, sql, new Object[]{subInstanceId}, it -> it.next() ? it.getString("frequestid") : null);
        retryTarget(subInstanceId, subId, targetId, retrySeq, requestId, data);
    }

    private static void retryTarget (long subInstanceId, long subId, long targetId, int retrySeq, String requestId, Map<String, Object> data) {
        SubscribeInfo subInfo = getSubscribeInfo(subInstanceId, subId, data, true, requestId);
        // Every call generates a new id for the model, and passing false below means these entry
        // points always run the pending-queue check.
        TargetRetryModel targetRetryModel = new TargetRetryModel(subInfo, targetId, retrySeq, ID.genLongId(), null);
        retryTarget(targetRetryModel, false);
    }

    /**
     * 手动目标重试时，判断当前实例与目标是否还存在待执行的消息
     * @param model 目标重试模型
     * @param isAutoRetry 是否是自动重试，手动重试需要判断当前实例与目标是否还存在待执行的消息
     */
    public static void retryTarget (TargetRetryModel model, boolean isAutoRetry) {
        // Manual retry only: scans this subscription's queued action messages with status C1 or R1
        // and deserialises each payload. Matching uses subscription and target id only, so a
        // pending message from another instance of the same subscription also blocks the retry.
        if (!isAutoRetry) {
            String sql = "select fid,fdata from t_kem_queue where fsubid = ? and fstatus in ('C1', 'R1') and ftype = ?";
            // try-with-resources closes the DataSet even when the exception below is thrown
            // mid-scan.
            try (DataSet dataSet = DB.queryDataSet("SubscriberManager.retryTarget", ConfigConstant.DB_ROUTE, sql, new Object[]{model.getInfo().getSubId(), String.valueOf(KemQueueType.Action.getCode())})) {
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    String data = row.getString("fdata");
                    TargetRetryModel targetRetryModel = JacksonUtil.readValue(data, TargetRetryModel.class);
                    if (targetRetryModel.getTargetId() == model.getTargetId()) {
                        throw new KemException(KemCoreError.CoreError, ResManager.loadKDString("实例ID（%1$s）中的目标（%2$s）在事件消息队列中存在待执行消息，请稍后再试。",
                                "SubscriberManager_0", "isc-kem-core", model.getInfo().getSubInstanceId(), model.getTargetId()));
                    }
                }
            }
        }
        DynamicObject sub = getSubPublish(model.getInfo().getSubId(), true);
        if (sub == null) {
            throw new KemException(KemCoreError.CoreError, "subId: " + model.getInfo().getSubId() + " does not exist or subscription is not published.");
        }
        // The target must still be an entry of the definition's target_entry collection, otherwise
        // the retry fails.
        if (!sub.getDynamicObjectCollection("target_entry").stream().anyMatch(it -> it.getLong("id") == model.getTargetId())) {
            throw new KemException(KemCoreError.CoreError, "subId: " + model.getInfo().getSubId() + ", targetId: "
                    + model.getTargetId() + " does not exist or has deleted.");
        }
        // 目标是否已执行成功，执行成功无需再次重试
        QFilter filter = new QFilter("logid", "=", model.getInfo().getSubInstanceId())
                .and("nodeid", "=", model.getTargetId())
                .and(new QFilter("nodetype", "=", String.valueOf(NodeType.TARGET.getCode()))
                        .and(new QFilter("status", "=", String.valueOf(NodeLogStatus.Success.getCode()))));
        // Counts node log rows for this instance and target with node type TARGET and status
        // Success; any positive count stops the retry.
        int count = ORM.create().count("LogHandler.getSuccessTargetNodeCount", "kem_nodelog_bill", "nodeid",
                filter.toArray(), WithEntityEntryDistinctable.get());
        if (count > 0) {
            throw new KemException(KemCoreError.CoreError, ResManager.loadKDString("实例ID（%1$s）中的目标（%2$s）已执行成功，无需再重试。",
                    "SubscriberManager_1", "isc-kem-core", model.getInfo().getSubInstanceId(), model.getTargetId()));
        }
        // Unlike execute, no Prepare log is initialised here and no cost is reported.
        KemSubscriber kemSubscriber = new KemSubscriber(model.getInfo());
        kemSubscriber.executeTargetRetry(model, isAutoRetry);
    }


    /* private */
    // 获取订阅执行器
    private static Subscriber getSubscriber(long msgId, SubscribeInfo info) {
        // The log is written after construction and before return, so callers receive a subscriber
        // whose Prepare log already exists.
        KemSubscriber kemSubscriber = new KemSubscriber(info);
        // 初始化订阅日志
        LogHandler.initLog(msgId, info, LogStatus.Prepare, null);
        return kemSubscriber;
    }

    /**
     * 获取发布的订阅定义
     * @param subId 订阅编号
     * @param isRetry 是否是重试获取，重试获取已发布或者已禁用的订阅
     * @return 订阅定义动态对象
     */
    private static DynamicObject getSubPublish(long subId, boolean isRetry) {
        // Example: a subscription with status F makes execute throw but can still be retried,
        // since retries accept B or F.
        QFilter filter = new QFilter("id", "=", subId);
        if (isRetry) {
            filter.and("status", "in", Arrays.asList("B", "F"));
        } else {
            filter.and("status", "=", "B");
        }
        // Read through the cache; callers treat a null result as a missing or unpublished
        // subscription.
        return BusinessDataServiceHelper.loadSingleFromCache("kem_subscribe", filter.toArray());
    }

}
