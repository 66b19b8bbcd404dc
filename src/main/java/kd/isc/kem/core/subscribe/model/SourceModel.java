package kd.isc.kem.core.subscribe.model;

/**
 * Model of the source node; it has no settings.
 */
public class SourceModel {
}
