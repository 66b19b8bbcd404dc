/*
 * Runs every configured target action of a subscription for one event instance, records a node log
 * per action, and then sets the instance's main log status. The caller builds it with a target
 * definition and a per-target executor, may call log to enable node logging, and then calls
 * endTarget. Without log, no per-action node logs are recorded here. In retry mode only entries
 * whose ids are in the target definition's target ids run, and the final status is recomputed from
 * the stored count of successful target nodes. Failed actions are queued for automatic retry when
 * the target definition allows it.
 */
package kd.isc.kem.core.subscribe.definition;

import com.google.common.base.Stopwatch;

import java.util.concurrent.TimeUnit;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.kem.common.constants.LogStatus;
import kd.isc.kem.common.constants.NodeLogStatus;
import kd.isc.kem.common.function.Consumer3;
import kd.isc.kem.common.util.CollectionUtil;
import kd.isc.kem.core.subscribe.handler.LogHandler;
import kd.isc.kem.core.subscribe.handler.TargetRetryHandler;
import kd.isc.kem.core.subscribe.model.NodeLogModel;
import kd.isc.kem.core.subscribe.model.SubscribeInfo;
import kd.isc.kem.core.subscribe.model.TargetResult;

/**
 * 订阅执行动作定义
 */
public class TargetExecuteDefinition {

    private static final Log LOG = LogFactory.getLog(TargetExecuteDefinition.class);

    private final TargetDefinition targetDefinition;

    private final TargetForEachDefinition targetForEachDefinition;

    /**
     * Null until log is called; doLog does nothing while it is null.
     */
    private TargetLog targetLog;

    public TargetExecuteDefinition(TargetDefinition targetDefinition, TargetForEachDefinition targetForEachDefinition){
        this.targetDefinition = targetDefinition;
        this. targetForEachDefinition = targetForEachDefinition;
    }

    /**
     * Enables node logging through LogHandler.recordNodeLog.
     */
    public TargetExecuteDefinition log() {
        this.targetLog = new TargetLog();
        return this;
    }

    /**
     * Enables node logging through the given consumer instead of LogHandler.
     */
    public TargetExecuteDefinition log(Consumer3<SubscribeInfo, NodeLogModel, Boolean> consumer) {
        this.targetLog = new TargetLog(consumer);
        return this;
    }

    public TargetDefinition endTarget(){
        //是否是重试
        boolean isRetry = targetDefinition.isRetry();
        //构建执行动作节点对象
        DynamicObject subscribe = BusinessDataServiceHelper.loadSingleFromCache(targetDefinition.getSubscribeInfo().getSubId(), "kem_subscribe");
        DynamicObjectCollection targetEntry = subscribe.getDynamicObjectCollection("target_entry");
        long subInstanceId = targetDefinition.getSubscribeInfo().getSubInstanceId();
        if(CollectionUtil.isEmpty(targetEntry)){
            /*未配置执行动作或重试节点未命中节点*/
            if(isRetry){
                return targetDefinition;
            }
            LogHandler.updateLog(targetDefinition.getSubscribeInfo(), subInstanceId, LogStatus.Success, isRetry);
            return targetDefinition;
        }
        //记录主日志状态，默认成功
        LogStatus status = LogStatus.Success;
        // Tells a failure after a success, which gives Partial_Success, from a failure before any
        // success, which gives Fail.
        boolean anySuccess = false;
        //遍历执行
        try {
            for (int i = 0; i < targetEntry.size(); i++) {
                DynamicObject target = targetEntry.get(i);
                long entryId = target.getLong("id");
                // On retry, rows outside the retry's target ids are skipped without a log entry.
                if (isRetry && !targetDefinition.getTargetIds().contains(entryId)) {
                    continue;
                }
                //创建日志对象
                NodeLogModel nodeLogModel = new NodeLogModel(subInstanceId, entryId, NodeType.TARGET, null, null, null, null, true, targetDefinition.getRetrySeq(), 0L);
                //消息id
                nodeLogModel.setTargetMsgId(isRetry ? targetDefinition.getTargetRetryModel().getMsgId() : targetDefinition.getSubscribeInfo().getSubInstanceId());
                //是否自动重试
                nodeLogModel.setAutoRetry(targetDefinition.isAutoRetry());
                //动作类型名
                DynamicObject actionType = target.getDynamicObject("actiontype");
                // Builds the display name as the action type's name in 【】 brackets followed by the
                // row's action name.
                nodeLogModel.setActionName("【" + actionType.getString("name") + "】" + target.getString("actionname"));
                nodeLogModel.setActionTypeId(actionType.getLong("id"));

                /*统计节点执行耗时*/
                Stopwatch stopwatch = Stopwatch.createStarted();
                TargetResult executeResult = null;
                try{
                    //执行动作
                    executeResult = targetForEachDefinition.doExecute(target, targetDefinition.getSubscriberContext(), targetDefinition.getTargetRetryModel());
                    if (executeResult == null) {
                        // A null result skips the rest of this row, but the finally block still
                        // passes the log model, with no status set, to doLog.
                        continue;
                    }
                    nodeLogModel.setInput(executeResult.getInput());

                    //输出Json
                    nodeLogModel.setOutput(executeResult.getOutput());
                    if (!executeResult.isStatus()){
                        // Rethrowing the stored exception moves a reported failure into the catch
                        // below, which logs it and updates the status.
                        throw executeResult.getException();
                    }
                    nodeLogModel.setNodeLogStatus(NodeLogStatus.Success);
                    anySuccess = true;
                    // A success after an earlier failure lowers Fail to Partial_Success; for
                    // example, fail then ok gives Fail then Partial_Success.
                    if (LogStatus.Fail == status){
                        status = LogStatus.Partial_Success;
                    }
                    nodeLogModel.setCost(stopwatch.stop().elapsed(TimeUnit.MILLISECONDS));
                } catch (Throwable e) {
                    nodeLogModel.setCost(stopwatch.stop().elapsed(TimeUnit.MILLISECONDS));
                    LOG.error("TargetExecuteDefinition.endTarget", e);
                    nodeLogModel.setNodeLogStatus(NodeLogStatus.Fail);
                    nodeLogModel.setException(e);
                    // A failure before any success sets Fail; a later failure only turns Success
                    // into Partial_Success. For example, fail, ok, fail gives Fail, Partial_Success,
                    // Partial_Success.
                    status = !anySuccess ? LogStatus.Fail : (LogStatus.Success == status ? LogStatus.Partial_Success : status);
                    try {
                        if(targetDefinition.isAutoRetry()){
                            // The retry is queued with the failing result, which is null when
                            // doExecute itself threw.
                            TargetRetryHandler.doRetry(target, targetDefinition.getSubscriberContext(), executeResult, targetDefinition.getRetrySeq());
                        }
                    }catch (Exception ex){
                        // A queueing failure is logged and swallowed, so the remaining rows still
                        // run and still get logged.
                        LOG.error("重试入队失败：", ex);
                    }

                } finally {
                    /*记录节点日志*/
                    doLog(targetDefinition.getSubscribeInfo(), nodeLogModel, isRetry);
                }
            }
        }finally {
            //更新主日志状态
            try(DLock lock = DLock.create("KemSubLog-" + subInstanceId)){
                lock.lock();
                /*重试规则：0失败，小于全部成功，全部成功的情况*/
                if(isRetry){
                    // The count comes from the log store for the instance, not from this loop's
                    // results. With 3 rows and 2 successes the status becomes Partial_Success,
                    // with 0 it is Fail, and with 3 it is Success.
                    int successCount = LogHandler.getSuccessTargetNodeCount(subInstanceId);
                    if(successCount == 0){
                        status = LogStatus.Fail;
                    }else if(successCount < targetEntry.size()){
                        status = LogStatus.Partial_Success;
                    }else{
                        status = LogStatus.Success;
                    }
                }
                LogHandler.updateLog(targetDefinition.getSubscribeInfo(), subInstanceId, status, isRetry);
            }
        }

        return targetDefinition;
    }

    private void doLog(SubscribeInfo info, NodeLogModel nodeLogModel, boolean isRetry) {
        // Node logs are written only when log was called before endTarget.
        if (this.targetLog != null) {
            this.targetLog.doAction(info, nodeLogModel, isRetry);
        }
    }

    static class TargetLog {
        private Consumer3<SubscribeInfo, NodeLogModel, Boolean> consumer;

        public TargetLog() { }

        public TargetLog(Consumer3<SubscribeInfo, NodeLogModel, Boolean> consumer) {
            this.consumer = consumer;
        }

        /**
         * A supplied consumer replaces the default LogHandler.recordNodeLog call rather than
         * running in addition to it.
         */
        public void doAction(SubscribeInfo info, NodeLogModel nodeLogModel, boolean isRetry) {
            if (consumer != null) {
                this.consumer.accept(info, nodeLogModel, isRetry);
                return;
            }
            LogHandler.recordNodeLog(info, nodeLogModel, isRetry);
        }
    }

}
