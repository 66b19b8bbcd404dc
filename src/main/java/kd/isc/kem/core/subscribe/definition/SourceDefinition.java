/*
 * Source node of the chain: its input is the subscribed event's data, and its output passes that
 * same map on with status true for the nodes after it.
 */
package kd.isc.kem.core.subscribe.definition;

import kd.isc.kem.common.model.JsonHashMap;
import kd.isc.kem.core.subscribe.model.NodeOutput;
import kd.isc.kem.core.subscribe.model.SourceModel;
import kd.isc.kem.core.subscribe.model.SubscriberContext;

/**
 * Source node: passes the event data of the subscription on.
 */
public class SourceDefinition extends LogProcessorDefinition<SourceDefinition, SourceModel> {

    public SourceDefinition(SubscriberContext parentContext) {
        super(parentContext, NodeType.SOURCE);
    }

    @Override
    JsonHashMap getInput(SourceModel model) {
        // The input comes from the event itself and not from a previous node.
        return getSubscribeInfo().getEvent().getData();
    }

    @Override
    NodeOutput getOutput(JsonHashMap input, SourceModel model) {
        // The map is passed on unchanged and is not copied.
        return NodeOutput.of(true, input);
    }
}
