package kd.isc.kem.core.queue.impl.db;

import java.util.Collections;

import kd.isc.kem.core.queue.KemQueueAcker;
import kd.isc.kem.core.queue.KemQueueItemStatus;

public class KemDbQueueAcker implements KemQueueAcker {

    /**
     * R1 to F1 only: the loader acks after a discard too, and that ack keeps E1.
     */
    @Override
    public void ack(long msgId) {
        KemDbQueueSaver.cmpAndSetQueueItemStatus(msgId, Collections.singleton(KemQueueItemStatus.R1), KemQueueItemStatus.F1);
    }

    @Override
    public void discard(long msgId, String errMsg) {
        KemDbQueueSaver.setQueueItemStatus(msgId, KemQueueItemStatus.E1, errMsg);
    }
}
