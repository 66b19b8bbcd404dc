package kd.isc.kem.core.subscribe.definition;

import java.util.Collection;
import java.util.Collections;

import kd.isc.kem.common.model.JsonHashMap;
import kd.isc.kem.core.subscribe.model.NodeOutput;
import kd.isc.kem.core.subscribe.model.SubscriberContext;
import kd.isc.kem.core.subscribe.model.TargetModel;
import kd.isc.kem.core.subscribe.model.TargetRetryModel;

/**
 * Target node: passes the incoming output on; {@link #run()} executes the subscription's targets.
 * A first run retries failures automatically; a retry run carries the model of the one target.
 */
public class TargetDefinition extends ProcessorDefinition<TargetDefinition, TargetModel> {

    private final TargetRetryModel targetRetryModel;

    private final boolean autoRetry;

    public TargetDefinition(SubscriberContext parentContext) {
        this(parentContext, null, true);
    }

    public TargetDefinition(SubscriberContext parentContext, TargetRetryModel targetRetryModel, boolean isAutoRetry) {
        super(parentContext, NodeType.TARGET);
        this.targetRetryModel = targetRetryModel;
        this.autoRetry = isAutoRetry;
    }

    /**
     * Runs the targets (all of them, or the retried one) and writes their node logs.
     */
    public TargetDefinition run() {
        return new TargetExecuteDefinition(this, new TargetForEachDefinition()).log().endTarget();
    }

    public boolean isRetry() {
        return targetRetryModel != null;
    }

    public Collection<Long> getTargetIds() {
        return isRetry() ? Collections.singleton(targetRetryModel.getTargetId()) : Collections.<Long>emptySet();
    }

    public int getRetrySeq() {
        return isRetry() ? targetRetryModel.getRetrySeq() : 1;
    }

    public TargetRetryModel getTargetRetryModel() {
        return targetRetryModel;
    }

    public boolean isAutoRetry() {
        return autoRetry;
    }

    @Override
    JsonHashMap getInput(TargetModel model) {
        NodeOutput in = getSubscriberContext().getNodeIn();
        return in == null ? NULL : in.getOutput();
    }

    @Override
    NodeOutput getOutput(JsonHashMap input, TargetModel model) {
        return getSubscriberContext().getNodeIn();
    }
}
