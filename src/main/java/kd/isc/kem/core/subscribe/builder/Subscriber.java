package kd.isc.kem.core.subscribe.builder;

/**
 * Runs one subscription instance.
 */
public interface Subscriber {

    void execute();
}
