/*
 * Result that one node hands to the next node's context: the status, the data map, and a map of
 * extra texts for the log. Jackson builds it from JSON through the annotated constructor, and of()
 * makes one with an empty ext map.
 */
package kd.isc.kem.core.subscribe.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.HashMap;

import kd.isc.kem.common.model.JsonHashMap;

/**
 * Output of a node: whether the chain goes on, the data passed on, and extra texts for the log.
 */
public class NodeOutput implements Serializable {

    private static final long serialVersionUID = 5127730914473219841L;

    private final boolean status;

    private final JsonHashMap output;

    private final HashMap<String, String> ext;

    @JsonCreator
    public NodeOutput(@JsonProperty("status") boolean status,
                      @JsonProperty("output") JsonHashMap output,
                      @JsonProperty("ext") HashMap<String, String> ext) {
        this.status = status;
        this.output = output;
        // A null ext, including JSON that has no "ext" property, becomes an empty map, so putExt
        // never writes into null.
        this.ext = ext == null ? new HashMap<>(2) : ext;
    }

    public static NodeOutput of(boolean status, JsonHashMap output) {
        return new NodeOutput(status, output, null);
    }

    /**
     * Returns this so calls can be chained, for example NodeOutput.of(true, data).putExt("a",
     * "1").putExt("b", "2").
     */
    public NodeOutput putExt(String key, String value) {
        ext.put(key, value);
        return this;
    }

    public boolean isStatus() {
        return status;
    }

    public JsonHashMap getOutput() {
        return output;
    }

    /**
     * This returns the map itself, so changes made through it show up in this output.
     */
    public HashMap<String, String> getExt() {
        return ext;
    }
}
