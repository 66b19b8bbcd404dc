package kd.isc.kem.core.subscribe.definition;

import kd.isc.kem.core.subscribe.model.LogModel;
import kd.isc.kem.core.subscribe.model.SubscriberContext;

/**
 * A node after which a log node may follow.
 */
public abstract class LogProcessorDefinition<T extends ProcessorDefinition<T, M>, M> extends ProcessorDefinition<T, M> {

    public LogProcessorDefinition(SubscriberContext parentContext, NodeType nodeType) {
        super(parentContext, nodeType);
    }

    /**
     * Appends a log node that records this node's input (if isRecordInput) and output.
     */
    public LogDefinition log(boolean isRecordInput) {
        return wrap(() -> definitionWrap(LogDefinition::new, (ctx, rec) -> new LogModel(rec), isRecordInput), NodeType.LOG);
    }
}
