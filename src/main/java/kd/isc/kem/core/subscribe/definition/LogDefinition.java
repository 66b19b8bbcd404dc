/*
 * Log node that writes a successful node log holding the parent node's input, output and cost for
 * the current instance, then passes the parent's output on as its own.
 */
package kd.isc.kem.core.subscribe.definition;

import kd.isc.kem.common.constants.NodeLogStatus;
import kd.isc.kem.common.model.JsonHashMap;
import kd.isc.kem.core.subscribe.handler.LogHandler;
import kd.isc.kem.core.subscribe.model.LogModel;
import kd.isc.kem.core.subscribe.model.NodeLogModel;
import kd.isc.kem.core.subscribe.model.NodeOutput;
import kd.isc.kem.core.subscribe.model.SubscriberContext;

/**
 * 日志打印节点
 */
public class LogDefinition extends ProcessorDefinition<LogDefinition, LogModel> {

    public LogDefinition(SubscriberContext parentContext) {
        super(parentContext, NodeType.LOG);
    }

    @Override
    JsonHashMap getInput(LogModel model) {
        // Takes no input of its own and works only from the parent context.
        return NULL;
    }

    @Override
    protected NodeOutput getOutput(JsonHashMap input, LogModel model) {
        SubscriberContext context = getSubscriberContext();
        SubscriberContext.ParentSubscriberContext parent = context.getParent();
        try {
            // Status is always Success; model.isRecordInput decides whether the input is stored.
            NodeLogModel nodeLogModel = new NodeLogModel(parent.getSubscribeInfo().getSubInstanceId(), parent.getNodeId(),
                    parent.getNodeType(), NodeLogStatus.Success, parent.getInput(), parent.getOutput(),
                    null, model.isRecordInput(), 1, parent.getCost());
            LogHandler.recordNodeLog(parent.getSubscribeInfo(), nodeLogModel, false);
        } catch (Throwable e) {}
        return parent.getOutput();
    }

}
