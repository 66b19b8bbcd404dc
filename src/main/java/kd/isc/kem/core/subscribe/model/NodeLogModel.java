/*
 * Holds one node log row. The instance id, node id, node type and recordInput flag are fixed when
 * it is made. Status, input, output, exception and cost can be changed through setters. The target
 * fields (message id, auto retry, action name and action type id) are set only through setters and
 * keep their defaults until then.
 */
package kd.isc.kem.core.subscribe.model;

import kd.isc.kem.common.constants.NodeLogStatus;
import kd.isc.kem.common.model.JsonHashMap;
import kd.isc.kem.core.subscribe.definition.NodeType;

/**
 * One node log row before it is saved by LogHandler.recordNodeLog.
 */
public class NodeLogModel {

    private final long subInstanceId;

    private final long nodeId;

    private final NodeType nodeType;

    private NodeLogStatus nodeLogStatus;

    /**
     * Typed as Object so setInput can replace the JsonHashMap from the constructor with another
     * form.
     */
    private Object input;

    /**
     * Starts as the NodeOutput passed in; setOutput may replace it with any object.
     */
    private Object output;

    private Throwable exception;

    private final boolean recordInput;

    private long cost;

    /**
     * Stays 0 until setTargetMsgId is called; autoRetry, actionName and actionTypeId likewise stay
     * false, null and 0 until they are set.
     */
    private long targetMsgId;

    private boolean autoRetry;

    private String actionName;

    private long actionTypeId;

    /**
     * retrySeq is accepted for the callers; LogHandler numbers the attempts from the node log table.
     */
    public NodeLogModel(long subInstanceId, long nodeId, NodeType nodeType, NodeLogStatus status, JsonHashMap input,
                        NodeOutput output, Throwable exception, boolean recordInput, int retrySeq, long cost) {
        this.subInstanceId = subInstanceId;
        this.nodeId = nodeId;
        this.nodeType = nodeType;
        this.nodeLogStatus = status;
        // The input is kept even when recordInput is false; the flag is stored next to it and this
        // class does not act on it.
        this.input = input;
        this.output = output;
        this.exception = exception;
        // Only the flag is stored here; nothing in this class drops or masks the input because of
        // it.
        this.recordInput = recordInput;
        // Cost is copied as given and no unit is applied here.
        this.cost = cost;
    }

    public long getSubInstanceId() {
        return subInstanceId;
    }

    public long getNodeId() {
        return nodeId;
    }

    public NodeType getNodeType() {
        return nodeType;
    }

    public NodeLogStatus getNodeLogStatus() {
        return nodeLogStatus;
    }

    public void setNodeLogStatus(NodeLogStatus nodeLogStatus) {
        this.nodeLogStatus = nodeLogStatus;
    }

    public Object getInput() {
        return input;
    }

    public void setInput(Object input) {
        this.input = input;
    }

    public Object getOutput() {
        return output;
    }

    public void setOutput(Object output) {
        this.output = output;
    }

    public Throwable getException() {
        return exception;
    }

    public void setException(Throwable exception) {
        this.exception = exception;
    }

    public boolean isRecordInput() {
        return recordInput;
    }

    public long getCost() {
        return cost;
    }

    public void setCost(long cost) {
        this.cost = cost;
    }

    public long getTargetMsgId() {
        return targetMsgId;
    }

    public void setTargetMsgId(long targetMsgId) {
        this.targetMsgId = targetMsgId;
    }

    public boolean isAutoRetry() {
        return autoRetry;
    }

    public void setAutoRetry(boolean autoRetry) {
        this.autoRetry = autoRetry;
    }

    public String getActionName() {
        return actionName;
    }

    public void setActionName(String actionName) {
        this.actionName = actionName;
    }

    public long getActionTypeId() {
        return actionTypeId;
    }

    public void setActionTypeId(long actionTypeId) {
        this.actionTypeId = actionTypeId;
    }
}
