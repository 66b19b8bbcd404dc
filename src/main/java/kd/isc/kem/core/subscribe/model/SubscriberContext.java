package kd.isc.kem.core.subscribe.model;

import kd.isc.kem.common.model.JsonHashMap;
import kd.isc.kem.core.subscribe.definition.NodeType;

/**
 * Context of one node of a chain: its input, output and cost, chained to the previous node's context.
 */
public class SubscriberContext {

    private final SubscribeInfo info;

    private final SubscriberContext parent;

    private final NodeType nodeType;

    private JsonHashMap input;

    private NodeOutput output;

    private long cost;

    /**
     * The root (START) context of a chain.
     */
    public SubscriberContext(SubscribeInfo info) {
        this.info = info;
        this.parent = null;
        this.nodeType = NodeType.START;
    }

    public SubscriberContext(SubscriberContext parent, NodeType nodeType) {
        this.info = parent.getInfo();
        this.parent = parent;
        this.nodeType = nodeType;
    }

    public NodeType getNodeType() {
        return nodeType;
    }

    public SubscribeInfo getInfo() {
        return info;
    }

    /**
     * The previous node's output; null at the root or when it produced none.
     */
    public NodeOutput getNodeIn() {
        return parent == null ? null : parent.output;
    }

    public void setInput(JsonHashMap input) {
        this.input = input;
    }

    public void setOutput(NodeOutput output) {
        this.output = output;
    }

    public void setCost(long cost) {
        this.cost = cost;
    }

    /**
     * The fixed nodes of a chain use their node type code as id.
     */
    public long getNodeId() {
        return nodeType.getCode();
    }

    public ParentSubscriberContext getParent() {
        return parent == null ? null : new ParentSubscriberContext(parent);
    }

    @Override
    public String toString() {
        return "SubscriberContext{nodeType=" + nodeType + ", parentNodeType=" + (parent == null ? null : parent.nodeType)
                + ", subInstanceId=" + (info == null ? null : info.getSubInstanceId()) + '}';
    }

    /**
     * Read-only view of the previous node's context.
     */
    public static class ParentSubscriberContext {

        private final SubscriberContext context;

        ParentSubscriberContext(SubscriberContext context) {
            this.context = context;
        }

        public SubscribeInfo getSubscribeInfo() {
            return context.info;
        }

        public long getNodeId() {
            return context.getNodeId();
        }

        public NodeType getNodeType() {
            return context.nodeType;
        }

        public JsonHashMap getInput() {
            return context.input;
        }

        public NodeOutput getOutput() {
            return context.output;
        }

        public long getCost() {
            return context.cost;
        }
    }
}
