package kd.isc.kem.core.subscribe.model;

/**
 * Model of a log node: whether the logged node's input is recorded.
 */
public class LogModel {

    private final boolean recordInput;

    public LogModel(boolean recordInput) {
        this.recordInput = recordInput;
    }

    public boolean isRecordInput() {
        return recordInput;
    }
}
