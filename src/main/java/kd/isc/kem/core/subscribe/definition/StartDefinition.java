package kd.isc.kem.core.subscribe.definition;

import kd.isc.kem.common.model.JsonHashMap;
import kd.isc.kem.core.subscribe.model.NodeOutput;
import kd.isc.kem.core.subscribe.model.SubscribeInfo;
import kd.isc.kem.core.subscribe.model.SubscriberContext;

/**
 * Root of a chain: the START node the source node hangs on. It is never executed.
 */
public class StartDefinition extends ProcessorDefinition<StartDefinition, Void> {

    public StartDefinition(SubscribeInfo info) {
        super(new SubscriberContext(info), NodeType.START);
    }

    @Override
    JsonHashMap getInput(Void model) {
        return NULL;
    }

    @Override
    NodeOutput getOutput(JsonHashMap input, Void model) {
        return null;
    }
}
