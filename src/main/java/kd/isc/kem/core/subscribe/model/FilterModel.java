package kd.isc.kem.core.subscribe.model;

/**
 * Model of the filter node; it has no settings.
 */
public class FilterModel {
}
