package kd.isc.kem.core.subscribe.definition;

/**
 * Base of the node definitions: every node has an id.
 */
public abstract class OptionalIdentifiedDefinition<Type> {

    abstract long getNodeId();
}
