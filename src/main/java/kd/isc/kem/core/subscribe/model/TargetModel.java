package kd.isc.kem.core.subscribe.model;

/**
 * Model of the target node; it has no settings.
 */
public class TargetModel {
}
