/*
 * Carries everything that one retry attempt of one target needs: the subscription info, the target
 * row id, the attempt number, a message id and the target's name. Each JSON property maps onto one
 * constructor parameter, so the object can be rebuilt after a round trip through JSON.
 */
package kd.isc.kem.core.subscribe.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * One retry of one target of a subscription instance; queued as JSON.
 */
public class TargetRetryModel implements Serializable {

    private static final long serialVersionUID = 7712309482211304571L;

    private final SubscribeInfo info;

    /**
     * The id of the target_entry row; a retry run of TargetDefinition offers only this id as its
     * target.
     */
    private final long targetId;

    /**
     * Attempt number: a first run counts as 1 and TargetRetryHandler adds 1 for each retry it
     * queues, so the first retry is 2 and the next one is 3.
     */
    private final int retrySeq;

    /**
     * TargetRetryHandler makes a new id for each retry it queues.
     */
    private final long msgId;

    /**
     * Copied from the target row's action name when the retry is queued.
     */
    private final String targetName;

    @JsonCreator
    public TargetRetryModel(@JsonProperty("info") SubscribeInfo info,
                            @JsonProperty("targetId") long targetId,
                            @JsonProperty("retrySeq") int retrySeq,
                            @JsonProperty("msgId") long msgId,
                            @JsonProperty("targetName") String targetName) {
        this.info = info;
        this.targetId = targetId;
        this.retrySeq = retrySeq;
        this.msgId = msgId;
        this.targetName = targetName;
    }

    public SubscribeInfo getInfo() {
        return info;
    }

    public long getTargetId() {
        return targetId;
    }

    public int getRetrySeq() {
        return retrySeq;
    }

    public long getMsgId() {
        return msgId;
    }

    public String getTargetName() {
        return targetName;
    }
}
