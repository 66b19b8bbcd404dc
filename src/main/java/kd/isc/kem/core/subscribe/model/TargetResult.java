package kd.isc.kem.core.subscribe.model;

/**
 * Result of one target action: what was sent, the answer, and the failure if any.
 */
public class TargetResult {

    private final Object input;

    private final Object output;

    private final boolean status;

    private final Throwable exception;

    public TargetResult(Object input, Object output, boolean status, Throwable exception) {
        this.input = input;
        this.output = output;
        this.status = status;
        this.exception = exception;
    }

    public Object getInput() {
        return input;
    }

    public Object getOutput() {
        return output;
    }

    public boolean isStatus() {
        return status;
    }

    public Throwable getException() {
        return exception;
    }
}
