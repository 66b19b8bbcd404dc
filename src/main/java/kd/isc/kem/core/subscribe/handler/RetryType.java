/*
 * Maps a configured retry code to a strategy that decides whether a failed target action is
 * rescheduled. retry looks up the constant by its code and calls its doRetry. The default doRetry
 * returns false, and RETRIES_3 overrides it to republish the model to the event's queue with a
 * delay that doubles on each attempt.
 */
package kd.isc.kem.core.subscribe.handler;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Date;

import kd.isc.kem.common.constants.Retry;
import kd.isc.kem.common.exception.KemException;
import kd.isc.kem.common.util.DateUtil;
import kd.isc.kem.core.exception.KemCoreError;
import kd.isc.kem.core.queue.KemQueueFactory;
import kd.isc.kem.core.queue.KemQueuePriority;
import kd.isc.kem.core.queue.KemQueueType;
import kd.isc.kem.core.subscribe.model.SubscriberContext;
import kd.isc.kem.core.subscribe.model.TargetRetryModel;

/**
 * 目标重试策略
 *
 */
public enum RetryType {

    /**
     * 最多重试3次，间隔按指数增长
     */
    RETRIES_3(Retry.RETRIES_3.getCode()) {
        @Override
        public boolean doRetry(TargetRetryModel model, SubscriberContext context) {
            // Only sequences up to 4 are rescheduled; with the exponent seq minus 2, sequences 2,
            // 3 and 4 wait about 60, 120 and 240 seconds.
            if (model.getRetrySeq() > 4) {
                return false;
            }
            // 指数：重试序号减2
            int n = model.getRetrySeq() - 2;
            // 2^n * 60 秒，加 ±10 秒随机偏移
            int amount = ((1 << n) * 60) + SECURE_RANDOM.nextInt(21) - 10;
            // Publishes the same model as a delayed Action message on the event's queue at normal
            // priority, due amount seconds from now and tagged with the retry sequence.
            // nextInt(21)-10 shifts the delay by -10 to +10 seconds, so sequence 3 gives 110 to
            // 130 seconds.
            KemQueueFactory.getQueue(model.getInfo().getEvent().getEventNumber()).publish(model.getMsgId(), model.getInfo().getEvent().getEventNumber(), KemQueueType.Action,
                    KemQueuePriority.Normal, DateUtil.addSeconds(new Date(), amount), model.getRetrySeq(), model,
                    model.getInfo().getSubId(), model.getInfo().getSubInstanceId(), model.getTargetName(), model.getInfo().getRequestId());
            // True tells the caller that the retry has been scheduled.
            return true;
        }
    },
    /**
     * 不重试
     */
    NO_RETRY(Retry.NO_RETRY.getCode());

    /**
     * Shared by all constants to add jitter to the delay.
     */
    private static final SecureRandom SECURE_RANDOM = new SecureRandom();

    private final int code;

    RetryType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Resolves the strategy by code and delegates to it; an unknown code throws before any retry
     * is attempted.
     */
    public static boolean retry(int code, TargetRetryModel model, SubscriberContext context) {
        RetryType retryType = getRetryType(code);
        return retryType.doRetry(model, context);
    }

    /**
     * Default for constants without a body, such as NO_RETRY: it never reschedules.
     */
    public boolean doRetry(TargetRetryModel model, SubscriberContext context) {
        return false;
    }

    /**
     * Searches the constants in order; the first matching code wins, and no match throws a
     * KemException naming the code.
     */
    private static RetryType getRetryType(int code) {
        return Arrays.stream(RetryType.values()).filter(it -> it.getCode() == code).findFirst().orElseThrow(() -> new KemException(KemCoreError.CoreError, "RetryType code “" + code + "” is not supported"));
    }
}
