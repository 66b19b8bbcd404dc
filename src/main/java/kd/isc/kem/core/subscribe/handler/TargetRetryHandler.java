package kd.isc.kem.core.subscribe.handler;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.ID;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.kem.core.subscribe.model.SubscribeInfo;
import kd.isc.kem.core.subscribe.model.SubscriberContext;
import kd.isc.kem.core.subscribe.model.TargetResult;
import kd.isc.kem.core.subscribe.model.TargetRetryModel;

/**
 * Queues the next attempt of a failed target as the subscription's retry setting says.
 */
public class TargetRetryHandler {

    /**
     * Returns whether a retry was queued. result is not used to decide: every failure is retried.
     */
    public static boolean doRetry(DynamicObject targetEntryRow, SubscriberContext ctx, TargetResult result, int retrySeq) {
        SubscribeInfo info = ctx.getInfo();
        DynamicObject sub = BusinessDataServiceHelper.loadSingleFromCache(info.getSubId(), "kem_subscribe");
        int retry = sub.getInt("retry");
        TargetRetryModel model = new TargetRetryModel(info, targetEntryRow.getLong("id"), retrySeq + 1, ID.genLongId(),
                targetEntryRow.getString("actionname"));
        return RetryType.retry(retry, model, ctx);
    }
}
