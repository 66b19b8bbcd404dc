/*
 * Queue consumer for plain string messages that only logs each message at info level and never
 * calls the acker, so it neither acks nor discards.
 */
package kd.isc.kem.core.queue.consumer;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.kem.core.queue.KemQueueAcker;
import kd.isc.kem.core.queue.KemQueueConsumer;

/**
 * 数据处理接口, 用以消费队列数据
 */
public  class EmptyConsumer implements KemQueueConsumer<String> {

    private static Log logger = LogFactory.getLog(EmptyConsumer.class);

    @Override
    public void onMessage(String msg, long msgId, boolean resend, KemQueueAcker acker) {
        try {
            logger.info("EmptyConsumer" + msg);
        } catch (Throwable e) {
            logger.warn("update log exception: ", e);
        }
    }


}
