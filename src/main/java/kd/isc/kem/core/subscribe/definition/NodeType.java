package kd.isc.kem.core.subscribe.definition;

/**
 * Node types of a subscription chain; the code is stored in the node log.
 */
public enum NodeType {
    START(0), SOURCE(1), LOG(2), FILTER(3), TARGET(4);

    private final int code;

    NodeType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
