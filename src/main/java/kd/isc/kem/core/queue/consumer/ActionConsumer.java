/*
 * Handles an Action queue item by retrying the target of the given TargetRetryModel through
 * SubscriberManager with the flag true, then acks the message. Any exception is logged, and the
 * message is discarded with the exception's message text, so the item ends failed instead of
 * finished.
 */
package kd.isc.kem.core.queue.consumer;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.kem.core.queue.KemQueueAcker;
import kd.isc.kem.core.queue.KemQueueConsumer;
import kd.isc.kem.core.subscribe.SubscriberManager;
import kd.isc.kem.core.subscribe.handler.LogHandler;
import kd.isc.kem.core.subscribe.model.TargetRetryModel;

/**
 * Runs a queued target retry (an Action item).
 */
public class ActionConsumer implements KemQueueConsumer<TargetRetryModel> {

    private static Log logger = LogFactory.getLog(ActionConsumer.class);

    @Override
    public void onMessage(TargetRetryModel model, long msgId, boolean resend, KemQueueAcker acker) {
        try {
            SubscriberManager.retryTarget(model, true);
            acker.ack(msgId);
        } catch (Exception e) {
            logger.error(ActionConsumer.class.getSimpleName(), e);
            acker.discard(msgId, LogHandler.getExMsg(e));
        }
    }
}
