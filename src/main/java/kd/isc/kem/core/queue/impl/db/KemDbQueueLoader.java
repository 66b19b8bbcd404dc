/*
 * Polls t_kem_queue for due items tagged for this host and runs each item's consumer. run loads up
 * to 50 C1 items scheduled no more than 500 ms ahead and submits each one to KemQueueWorkerMgr
 * with this loader as executor. It then reschedules itself on KemQueueThreadMgr.MAIN with a delay
 * of 5 when items were found and 300 when none were. canHandle claims a row via
 * KemDbQueueSaver.setRunning under this loader's id, and handle deserializes the data by queue
 * type and passes it to the consumer. The runNow overloads let a single item go straight to a
 * worker when one is free, and otherwise pull the next poll forward to within 5 seconds.
 */
package kd.isc.kem.core.queue.impl.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.util.JSONUtils;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.kem.common.constants.ConfigConstant;
import kd.isc.kem.common.util.DataUtil;
import kd.isc.kem.common.util.JacksonUtil;
import kd.isc.kem.core.event.CronEvent;
import kd.isc.kem.core.queue.KemQueueConsumer;
import kd.isc.kem.core.queue.KemQueueExecutor;
import kd.isc.kem.core.queue.KemQueueItem;
import kd.isc.kem.core.queue.KemQueueItemStatus;
import kd.isc.kem.core.queue.KemQueuePriority;
import kd.isc.kem.core.queue.KemQueueRequestContext;
import kd.isc.kem.core.queue.KemQueueThreadMgr;
import kd.isc.kem.core.queue.KemQueueType;
import kd.isc.kem.core.queue.KemQueueUtil;
import kd.isc.kem.core.queue.KemQueueWorkerMgr;
import kd.isc.kem.core.subscribe.model.SubscribeInfo;
import kd.isc.kem.core.subscribe.model.TargetRetryModel;

public class KemDbQueueLoader implements Runnable, KemQueueExecutor {

    private static final Log LOG = LogFactory.getLog(KemDbQueueLoader.class);
    /**
     * Generated once per loader instance and passed to setRunning as the owner when a row is
     * claimed.
     */
    private final long id = ID.genLongId();
    /**
     * Holds the value returned by MAIN.submit and is compared in runNow against epoch
     * milliseconds.
     */
    private long nextScheduleTime = System.currentTimeMillis();
    /**
     * Column list shared by both queries; convertRowToItem only reads the columns that actually
     * come back.
     */
    private static final String QUEUE_FIELDS = " fid,fstatus,fqueue,ftype,fpriority,fdata,fscheduletime,fdeliverycount, fsubid,fsubinstanceid,fqueuetag,ferrmsg,fremark,fctx ";

     protected KemDbQueueLoader() {
    }

    public long getId() {
        return id;
    }

    @Override
    public boolean canHandle(KemQueueItem item) {
        // Returns whatever setRunning reports; false means this loader did not mark the row as
        // running.
        return KemDbQueueSaver.setRunning(item.getId(), this.getId());
    }

    @Override
    public void handle(KemQueueItem item, KemQueueConsumer consumer) {

        // 当前线程没有用户上下文时，使用队列项中保存的用户信息
        if (item.getRequestContext() != null && RequestContext.get().getCurrUserId()<0) {
            RequestContext.get().setUserId(item.getRequestContext().getUserId());
            RequestContext.get().setUserName(item.getRequestContext().getUserName());
        }

        KemDbQueueAcker acker = new KemDbQueueAcker();
        try {
            Object data;
            KemQueueType type = item.getType();
            // Event data becomes SubscribeInfo, Cron becomes CronEvent and Action becomes
            // TargetRetryModel; any other type is passed to the consumer as the raw stored string.
            switch (type) {
                case Event:
                    data = JacksonUtil.readValue(item.getData(), SubscribeInfo.class);
                    break;
                case Cron:
                    data = JacksonUtil.readValue(item.getData(), CronEvent.class);
                    break;
                case Action:
                    data = JacksonUtil.readValue(item.getData(), TargetRetryModel.class);
                    break;
                default:
                    data = item.getData();
            }

            //设置强制通过
            ConnectionManager.pushResLicense(true);
            // resend is deliveryCount > 0; CronConsumer publishes with deliveryCount 1, so cron
            // items always arrive with resend true.
            consumer.onMessage(data, item.getId(), item.getDeliveryCount() > 0, acker);
        } catch (Exception ex) {
            // A deserialization or consumer exception marks the row E1 with the exception message.
            KemDbQueueSaver.setQueueItemStatus(item.getId(), KemQueueItemStatus.E1, ex.getMessage());
        } finally {
            // Always runs, calling ack on the item id and popping the license pushed before
            // onMessage, so the push and pop stay balanced even when the consumer throws.
            acker.ack(item.getId());
            ConnectionManager.popResLicense();
        }
    }
    @Override
    public void run() {

        // Starts true so that a failed load counts as empty; the finally block reschedules either
        // way, so an exception does not stop the polling loop, although it still propagates.
        boolean isEmpty = true;
        try {
            List<KemQueueItem> queueItems = loadFromDb();
            isEmpty = queueItems.isEmpty();
            for (KemQueueItem item : queueItems) {
                KemQueueWorkerMgr.submit(item, this);
            }
        } finally {
            // Example: 50 items loaded gives a delay of 5 before the next poll; an empty or failed
            // load gives 300.
            int delay = isEmpty ? 300 : 5;
            nextScheduleTime = KemQueueThreadMgr.MAIN.submit(this, delay);
        }
    }
    public boolean runNow(KemQueueItem item) {

        // When no worker can run, the item is not queued here; it stays in the table for a later
        // poll to pick up.
        if (KemQueueWorkerMgr.canRun()) {
            KemQueueWorkerMgr.submit(item, this);
            return true;
        }

        // 无空闲工作线程时，把下一次加载提前到5秒内
        long t = System.currentTimeMillis() + 5 * 1000;
        if (nextScheduleTime > t) {
            KemQueueThreadMgr.MAIN.runAhead(this, 5);
            nextScheduleTime = t;
        }
        return false;
    }

    public boolean runNow(long msgId) {

        KemQueueItem item = null;
        // Same filter as the regular poll, but for one fid and with only 200 ms of lookahead;
        // false comes back when the row is not due, not C1, or tagged for another host.
        String sql = "select " + QUEUE_FIELDS + " from t_kem_queue " +
                " where fid = ? and fscheduletime<=? and fstatus = ? and fqueuetag=?";

        Object[] params = {msgId,
                new Date(System.currentTimeMillis() + 200),
                KemQueueItemStatus.C1, KemQueueUtil.getHostTag()
        };

        try (DataSet dataSet = DB.queryDataSet("kem.queue", ConfigConstant.DB_ROUTE, sql, params)) {
            RowMeta rowMeta = dataSet.getRowMeta();
            List<String> fieldNames = Arrays.asList(rowMeta.getFieldNames());
            // If more than one row matches, the last row read is the one kept.
            for (Row row : dataSet) {
                item = convertRowToItem(row, fieldNames);
            }
        }
        if (item != null) {
            return this.runNow(item);
        }
        return false;
    }

    private List<KemQueueItem> loadFromDb() {
        // Takes at most 50 rows, earliest schedule first and then by priority; the same 50 sizes
        // the result list.
        String sql = String.format("select top %s " + QUEUE_FIELDS + " from t_kem_queue " +
                " where fscheduletime<=? and fstatus = ? and fqueuetag=?  order by fscheduletime,fpriority ", 50);

        Object[] params = {
                new Date(System.currentTimeMillis() + 500),
                KemQueueItemStatus.C1, KemQueueUtil.getHostTag()
        };

        List<KemQueueItem> rtn = new ArrayList<>(50);
        try (DataSet dataSet = DB.queryDataSet("kem.queue", ConfigConstant.DB_ROUTE, sql, params)) {
            RowMeta rowMeta = dataSet.getRowMeta();
            List<String> fieldNames = Arrays.asList(rowMeta.getFieldNames());
            for (Row row : dataSet) {
                rtn.add(convertRowToItem(row, fieldNames));
            }
        }
        return rtn;
    }

    private KemQueueItem convertRowToItem(Row row, List<String> fieldNames) {
        KemQueueItem item = new KemQueueItem();
        if (fieldNames.contains("fid")) {
            item.setId(row.getLong("fid"));
        }
        if (fieldNames.contains("fstatus")) {
            item.setStatus(KemQueueItemStatus.valueOf(row.getString("fstatus")));
        }
        if (fieldNames.contains("fqueue")) {
            item.setQueue(row.getString("fqueue"));
        }
        if (fieldNames.contains("ftype")) {
            // ftype and fpriority are read as strings, turned into ints by DataUtil.i and then
            // mapped to their enums.
            int type = DataUtil.i(row.getString("ftype"));
            item.setType(KemQueueType.getQueueType(type));
        }
        if (fieldNames.contains("fpriority")) {
            int priority = DataUtil.i(row.getString("fpriority"));
            item.setPriority(KemQueuePriority.getPriority(priority));
        }
        if (fieldNames.contains("fdata")) {
            item.setData(row.getString("fdata"));
        }
        if (fieldNames.contains("fscheduletime")) {
            item.setScheduleTime(row.getDate("fscheduletime"));
        }
        if (fieldNames.contains("fdeliverycount")) {
            item.setDeliveryCount(row.getInteger("fdeliverycount"));
        }
        if (fieldNames.contains("fsubid")) {
            item.setSubId(row.getLong("fsubid"));
        }
        if (fieldNames.contains("fsubinstanceid")) {
            item.setSubInstanceId(row.getLong("fsubinstanceid"));
        }
        if (fieldNames.contains("fqueuetag")) {
            item.setQueueTag(row.getString("fqueuetag"));
        }
        if (fieldNames.contains("ferrmsg")) {
            item.setErrMsg(row.getString("ferrmsg"));
        }
        if (fieldNames.contains("fremark")) {
            item.setRemark(row.getString("fremark"));
        }
        // An empty or unparsable fctx leaves the request context null, and handle then skips
        // restoring the user.
        if (fieldNames.contains("fctx")) {
            String fctx = row.getString("fctx");
            KemQueueRequestContext rc = null;
            try {
                if (StringUtil.isNotEmpty(fctx)) {
                    rc = (KemQueueRequestContext) JSONUtils.cast(fctx, KemQueueRequestContext.class);
                }
            } catch (Exception ex) {
                rc = null;
            }

            item.setRequestContext(rc);
        }
        return item;
    }


}
