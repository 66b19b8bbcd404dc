package kd.isc.kem.core.subscribe.subscriber;

import java.util.Optional;

import kd.isc.kem.common.util.KemAssert;
import kd.isc.kem.core.subscribe.builder.Subscriber;
import kd.isc.kem.core.subscribe.definition.StartDefinition;
import kd.isc.kem.core.subscribe.definition.TargetDefinition;
import kd.isc.kem.core.subscribe.model.FilterModel;
import kd.isc.kem.core.subscribe.model.SourceModel;
import kd.isc.kem.core.subscribe.model.SubscribeInfo;
import kd.isc.kem.core.subscribe.model.TargetModel;
import kd.isc.kem.core.subscribe.model.TargetRetryModel;

/**
 * The subscription chain: source, log, filter, log, targets. A node that is skipped (null) ends the chain.
 */
public class KemSubscriber implements Subscriber {

    private final SubscribeInfo info;

    public KemSubscriber(SubscribeInfo info) {
        KemAssert.notNull(info, "info must not be null");
        this.info = info;
    }

    @Override
    public void execute() {
        // The source log leaves out the input: it is the same data as the output.
        Optional.ofNullable(new StartDefinition(info).source(ctx -> new SourceModel()))
                .map(source -> source.log(false))
                .map(log -> log.filter(ctx -> new FilterModel()))
                .map(filter -> filter.log(true))
                .flatMap(log -> log.targets(ctx -> new TargetModel()))
                .ifPresent(TargetDefinition::run);
    }

    /**
     * Runs the one target of the model again, after the source node.
     */
    public void executeTargetRetry(TargetRetryModel model, boolean isAutoRetry) {
        Optional.ofNullable(new StartDefinition(info).source(ctx -> new SourceModel()))
                .flatMap(source -> source.retryTargets(ctx -> new TargetModel(), model, isAutoRetry))
                .ifPresent(TargetDefinition::run);
    }
}
