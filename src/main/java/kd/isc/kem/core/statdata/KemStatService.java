/*
 * Gathers event and subscription statistics in memory per account and writes them in batches to
 * the t_kem_statdata_min table. Callers report deltas through the public methods, which read the
 * account from the current RequestContext and add into that account's KemStat in accountStatMap;
 * per-event counters go into KemStatData entries of that KemStat. A scheduled task, started once
 * when the class loads, takes each account's KemStat out of the map, switches into that account's
 * context and inserts it. Batches whose first insert fails are kept in accountStatMapBak and
 * retried on later passes for up to six hours.
 */
package kd.isc.kem.core.statdata;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.SqlParameter;
import kd.bos.dc.api.model.Account;
import kd.bos.id.IDService;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.isc.kem.common.constants.Constants;
import kd.isc.kem.common.constants.EventType;
import kd.isc.kem.common.util.CollectionUtil;
import kd.isc.kem.common.util.DateUtil;
import kd.isc.kem.core.subscribe.model.SubscribeInfo;

/**
 * 事件统计
 */
public class KemStatService {

    private static final Log log = LogFactory.getLog(KemStatService.class);

    /**
     * Flipped by start() before scheduling, so the task is scheduled at most once.
     */
    private static final AtomicBoolean started = new AtomicBoolean(false); // 是否启动统计服务
    /**
     * Guards collectAllToDb so a forced pass and the scheduled pass never write at the same time;
     * the caller that loses the race returns without collecting.
     */
    private static final AtomicBoolean collectBusy = new AtomicBoolean(false); // 收集繁忙
    private static final KemStatService INSTANCE = new KemStatService();

    private static final String serviceName = "KemStatData";

    /**
     * Epoch millis at which the last collection pass ended, used to throttle scheduled passes; 0
     * means no pass has finished, so the first one always runs.
     */
    private static long lastStatTime = 0; // 最后的统计时间

    // 用于按数据中心收集数据
    private static final ConcurrentHashMap<String, KemStat> accountStatMap = new ConcurrentHashMap<>(16);
    // 入库失败的数据，key = accountId, map = <统计时间, kemStat>
    private static final Map<String,Map<Long, KemStat>> accountStatMapBak = new ConcurrentHashMap<>(8);

    static {
        // Runs when the class is first loaded. Static fields are initialized in textual order, so
        // the fields above are already set when start() runs; moving this block above them would
        // leave them null. Any failure is logged and swallowed, so the class still loads and
        // collect calls still record into memory.
        try {
            INSTANCE.start();
        } catch (Throwable e) {
            log.error("KemStatData-start error", e);
        }
    }

    public static KemStatService getInstance() {
        return INSTANCE;
    }

    private KemStatService() {
    }

    private void start() {

        // With the JVM property off nothing is scheduled, and collect also returns early through
        // isStatEnable, so no statistics are kept.
        if (!KemStatUtil.getMCKemStatEnable()) {
            log.info("KemStatData-Collecting service was disabled. MCKemStatEnable[{}]:false", "kem.stat.enable");
            return;
        }

        if (started.compareAndSet(false, true)) {

            ScheduledExecutorService scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
            // The account list is read once here and reused by every scheduled pass, so only
            // forceCollectAllToDb, which reads the list afresh, reaches accounts added later. On
            // an empty list the method returns with started already true, so no task is ever
            // scheduled.
            final List<Account> accounts = KemStatUtil.getAllAccountsOfCurrentEnv();
            if (CollectionUtil.isEmpty(accounts)) {
                log.error("KemStatData-An error occurred while getting AllAccountsOfCurrentEnv, getAllAccountsOfCurrentEnv is empty.");
                return;
            }

            // 包装Runnable，在定时线程中运行
            Runnable runnable = ThreadLifeCycleManager.wrapRunnable(() -> {
                try {
                    collectAllToDb(accounts, false);
                } catch (Exception ex) {
                    log.error("KemStatData-An error occurred while collecting AllDataToDb:" + ex.getMessage(), ex);
                }
            });
            Thread thread = new Thread(runnable);
            thread.setDaemon(true);
            thread.setName(serviceName);

            int interval = KemStatConstant.CollectToDbInterval;
            // The first run comes one interval after start, then every interval seconds;
            // collectAllToDb also skips a run when less than 152,500 ms have passed since the last
            // pass ended.
            scheduledExecutorService.scheduleAtFixedRate(thread, interval, interval, TimeUnit.SECONDS);

            log.info(String.format("KemStatData-Collecting service start successfully. InstanceId:%s, CollectInterval:%d (seconds)", Instance.getInstanceId(), interval));

        }
    }

    /**
     * 强制收集所有数据中心的统计数据入库，忽略收集间隔
     */
    public void forceCollectAllToDb() {
        // Passing true bypasses the time throttle but not the collectBusy guard, so this returns
        // without writing if a pass is already running.
        final List<Account> accounts = KemStatUtil.getAllAccountsOfCurrentEnv();
        collectAllToDb(accounts, true);
    }

    /**
     * 触发条件、触发订阅、失败触发订阅数
     */
    public void collectTriggerCount(int addTriggerCount, int addSucTriggerCount, int addFailTriggerCount) {
        // Trigger counts go to the account-level KemStat, not to any per-event entry; they are
        // written later on the single row whose ids are -9.
        String accountId = RequestContext.get().getAccountId();
        try {
            if (!isStatEnable()) return;
            KemStat kemStat = getKemStat(accountId);
            kemStat.addAndGetTriggerCount(addTriggerCount);
            kemStat.addAndGetSuccessTriggerCount(addSucTriggerCount);
            kemStat.addAndGetFailTriggerCount(addFailTriggerCount);
        } catch (Throwable e) {
            log.error("kem.collectTriggerCount.stats, accountId={}, addTriggerCount={} error.", accountId, addTriggerCount);
        }
    }


    /**
     * 接收事件数量统计
     */
    public void inQueue(SubscribeInfo info, int addEventInCount) {
        // Null info is ignored. Otherwise the ids and event type come from the subscription's
        // event, and only the in-queue delta is non-zero.
        if (isInfoNull(info)) return;
        inQueue(info.getEvent().getDataSourceId(), info.getEvent().getEventId(),
                info.getSubId(), info.getSrcSubId(), info.getEvent().getEventType(), addEventInCount);
    }

    private static boolean isInfoNull(SubscribeInfo info) {
        return info == null;
    }

    private void inQueue(long dataSourceId, long eventId, long subId, long srcSubId, EventType eventType, int addEventInCount) {
        collect(dataSourceId, eventId, eventType, addEventInCount, 0,
                0, subId, srcSubId, 0, 0, 0, 0, 0, 0);
    }

    /**
     * 出队列事件数量统计
     */
    public void outQueue(SubscribeInfo info, int addEventOutCount) {
        // Same path as inQueue, with only the out-queue delta set.
        if (isInfoNull(info)) return;
        outQueue(info.getEvent().getDataSourceId(), info.getEvent().getEventId(),
                info.getSubId(), info.getSrcSubId(), info.getEvent().getEventType(), addEventOutCount);
    }

    private void outQueue(long dataSourceId, long eventId, long subId, long srcSubId, EventType eventType, int addEventOutCount) {
        collect(dataSourceId, eventId, eventType, 0, addEventOutCount,
                0, subId, srcSubId, 0, 0, 0, 0, 0, 0);
    }

    /**
     * 订阅耗时统计
     */
    public void subInstCost(SubscribeInfo info, long addSubInstCost) {
        if (isInfoNull(info)) return;
        // Adds only the cost. The instance count is passed as 0 here, so instance counts come only
        // from subInstStatusCount.
        subInstCost(info.getEvent().getDataSourceId(), info.getEvent().getEventId(),
                info.getSubId(), info.getSrcSubId(), info.getEvent().getEventType(), 0, addSubInstCost);
    }

    private void subInstCost(long dataSourceId, long eventId, long subId, long srcSubId, EventType eventType, int addSubInstCount, long addSubInstCost) {
        collect(dataSourceId, eventId, eventType, 0, 0,
                0, subId, srcSubId, addSubInstCount, 0, 0, 0, 0, addSubInstCost);

    }

    /**
     * 订阅状态统计
     */
    public void subInstStatusCount(SubscribeInfo info, int addSubInstCount, int addSubInstSucCount, int addSubInstPartSucCount, int addSubInstIgnoreCount, int addSubInstFailCount) {
        if (isInfoNull(info)) return;
        subInstStatusCount(info.getEvent().getDataSourceId(), info.getEvent().getEventId(),
                info.getSubId(), info.getSrcSubId(), info.getEvent().getEventType(), addSubInstCount, addSubInstSucCount, addSubInstPartSucCount, addSubInstIgnoreCount, addSubInstFailCount);
    }

    private void subInstStatusCount(long dataSourceId, long eventId, long subId, long srcSubId, EventType eventType, int addSubInstCount, int addSubInstSucCount, int addSubInstPartSucCount, int addSubInstIgnoreCount, int addSubInstFailCount) {
        collect(dataSourceId, eventId, eventType, 0, 0,
                0, subId, srcSubId, addSubInstCount, addSubInstSucCount, addSubInstPartSucCount, addSubInstIgnoreCount, addSubInstFailCount, 0);
    }

    // 统计收集
    private void collect(
            long dataSourceId, long eventId, EventType eventType,
            int addEventInCount, int addEventOutCount,
            int addEventTriggerCount,
            long subId, long srcSubId,
            int addSubInstCount, int addSubInstSucCount, int addSubInstPartSucCount, int addSubInstIgnoreCount, int addSubInstFailCount,
            long addSubInstCost) {

        try {
            // Checked on every call, so turning the JVM property off stops collection at once.
            if (!isStatEnable()) return;
            // The account comes from the caller's RequestContext, so these methods must run inside
            // a request for the account being measured.
            String accountId = RequestContext.get().getAccountId();
            KemStat stat = this.getKemStat(accountId);

            // Zero deltas are still added: each call touches every counter of the entry for this
            // data source, event and subscription.
            KemStatData statData = stat.getKemStatData(dataSourceId, eventId, subId, eventType);
            statData.addEventInCount(addEventInCount);
            statData.addEventOutCount(addEventOutCount);
            statData.addEventTriggerCount(addEventTriggerCount);
            statData.addSubInstCount(addSubInstCount);
            statData.addSubInstSucCount(addSubInstSucCount);
            statData.addSubInstPartSucCount(addSubInstPartSucCount);
            statData.addSubInstIgnoreCount(addSubInstIgnoreCount);
            statData.addSubInstFailCount(addSubInstFailCount);
            statData.addSubInstTotalCost(addSubInstCost);

        } catch (Throwable e) {
            // Any Throwable, including a missing RequestContext, is logged with all arguments and
            // swallowed, so statistics never break the caller.
            log.error("kem.collect.stats: dataSourceId={}, eventId={}, eventType={}, addEventInCount={}, addEventOutCount={}, addEventTriggerCount={}, subId={}, srcSubId= {}, addSubInstCount={}, addSubInstSucCount={}, addSubInstPartSucCount={}, addSubInstIgnoreCount={}, addSubInstFailCount={}, addSubInstCost={}",
                    dataSourceId, eventId, eventType, addEventInCount, addEventOutCount, addEventTriggerCount,
                    subId, srcSubId, addSubInstCount, addSubInstSucCount, addSubInstPartSucCount, addSubInstIgnoreCount, addSubInstFailCount, addSubInstCost);
        }


    }

    /**
     * 收集到对应的数据中心
     * @param accounts 数据中心列表
     */
    private void collectAllToDb(List<Account> accounts, boolean isForceRefresh) {

        // Example: if the last pass ended at time t, a scheduled run at t + 120,000 ms is skipped,
        // while one at t + 180,000 ms goes ahead.
        if (!isForceRefresh && (System.currentTimeMillis() - lastStatTime) < 152500L) {
            return;
        }

        // Only one pass runs at a time; a caller that finds collectBusy already true returns at
        // once and does not wait.
        if (collectBusy.compareAndSet(false, true)) {

            try {

                accounts.forEach(account -> {
                    String accountId = account.getAccountId();
                    KemStat stat = accountStatMap.get(accountId);
                    // Accounts with nothing recorded and no kept failed writes are skipped without
                    // switching context.
                    if ((stat == null || (stat.getTriggerCount() <= 0 && CollectionUtil.isEmpty(stat.getStatDataMap())))
                            && CollectionUtil.isEmpty(accountStatMapBak.get(accountId))) {
                        return;
                    }
                    // 切换数据中心
                    ThreadLifeCycleManager.start();

                    // The life-cycle start above is matched by end() in finally, so it is closed
                    // even when writing throws.
                    try {

                        // Built before the kem_stat parameter is read and before any insert for
                        // this account.
                        KemStatUtil.createRequestContext(accountId, account.getTenantId());
                        boolean isKemStatEnableParameter = KemStatUtil.getKemStatEnableParameter();

                        if (!isKemStatEnableParameter) {
                            log.info(String.format("KemStatData-KemCollectService was disabled. ApiStatEnableParameter[%s]:false, accountId:%s, tenantId:%s", "kem_stat", accountId, account.getTenantId()));
                            // This return only skips the current account; its in-memory KemStat
                            // and backlog stay in place, neither written nor cleared.
                            return;
                        }

                        // 尝试写入器中当前的数据
                        collectToDb(accountId);

                        // 尝试补写bak的数据
                        collectBakToDb(accountId);

                    } finally {
                        ThreadLifeCycleManager.end();
                    }
                });

            } finally {
                collectBusy.set(false);
                // Set in finally even when nothing was written or an account threw, so the
                // throttle counts from the end of every pass.
                lastStatTime = System.currentTimeMillis();
            }
        }

    }


    /**
     * 获取对应租户的统计信息
     */
    private KemStat getKemStat(String accountId) {

        // A plain get serves the common case; computeIfAbsent then makes concurrent first calls
        // for one account share a single KemStat.
        KemStat kemStat = accountStatMap.get(accountId);

        if (kemStat == null) {
            kemStat = accountStatMap.computeIfAbsent(accountId, o -> new KemStat());
        }
        return kemStat;
    }


    /**
     * 收集统计必须开启
     */
    private boolean isStatEnable() {

        return KemStatUtil.getMCKemStatEnable();

    }


    /**
     * 收集当前的数据到数据库
     */
    private boolean collectToDb(String accountId) {

        // Removing rather than reading detaches the batch, so later collect calls start a fresh
        // KemStat through getKemStat. Returns true when there was nothing to write.
        KemStat stat = accountStatMap.remove(accountId);
        if (stat == null) return true;

        long now = System.currentTimeMillis();
        // This time becomes ftime on every row and, on failure, the backlog key.
        return insertToDb(accountId, stat, now, false);
    }


    /**
     * 收集bak的数据到数据库，即把以前未写入的补写进去
     */
    private void collectBakToDb(String accountId) {

        // Runs right after collectToDb, so a batch whose insert just failed in this pass is
        // already in the backlog and gets one more attempt here.
        Map<Long,KemStat> map = accountStatMapBak.get(accountId);
        if (CollectionUtil.isEmpty(map)) return;

        // 丢弃超过6小时的已统计数据
        long time = DateUtil.addHours(new Date(), -6).getTime();
        Iterator<Map.Entry<Long,KemStat>> iterator = map.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Long,KemStat> next = iterator.next();
            // Example: for an entry keyed 10:00 and a pass at 16:30 the cutoff is 10:30, so the
            // entry is dropped unwritten.
            if (time > next.getKey()) {
                iterator.remove(); // 超时的丢弃
                continue;
            }
            // Retried with its original time so the rows keep the period they were collected in.
            // With isBak true a repeat failure is not added again; the entry stays until it is
            // written or ages out.
            boolean isSuccess = insertToDb(accountId, next.getValue(), next.getKey(), true);
            if (isSuccess) {
                iterator.remove();
            }
        }

    }


    /**
     * 将对应的统计信息插入到db中去
     */
    private boolean insertToDb(String accountId, KemStat stat, long now, boolean isBak) {

        final String sql = "INSERT INTO  t_kem_statdata_min  (fid,ftime,fdsid,fevtid,fevttype," +
                "fevttriggercnt,fevttriggersuccnt,fevttriggerfailcnt," +
                "fevtincnt,fevtoutcnt," +
                "fsubid,fsubinstcnt,fsubinstsuccnt,fsubinstpartsuccnt,fsubinstignorecnt,fsubinstfailcnt,fsubinsttotalcost)  " +
                "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ";

        // Builds one row per KemStatData plus one account row and sends them all in a single
        // batch; if the batch call throws, the whole KemStat counts as failed.
        Map<String,KemStatData> statDataMap = stat.getStatDataMap();

        long startWriteDb = System.currentTimeMillis();
        boolean dbError = false;
        try {
            // Sized for the event rows plus the account row.
            List<Object[]> sqlData = new ArrayList<>((statDataMap == null ? 0 : statDataMap.size()) + 1);

            // 对事件、订阅粒度的数据入库，多行放到1次数据库操作中
            if (statDataMap != null && !statDataMap.isEmpty()) {
                Iterator<Map.Entry<String, KemStatData>> it = statDataMap.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, KemStatData> item = it.next();
                    KemStatData statData = item.getValue();
                    // Event rows take their trigger counts from a newly created KemStat, not from
                    // stat, so the account's trigger totals appear only on the account row.
                    SqlParameter[] params = getSqlParameters(now, statData, new KemStat());
                    sqlData.add(params);
                }
            }

            // 对租户数据对触发条件、触发订阅、失败订阅等数据入库，多行放到1次数据库操作中
            KemStatData statData = new KemStatData(-9, -9, -9, EventType.NULL);
            // The account row uses -9 for the data source, event and subscription ids, with
            // EventType.NULL and zero event counts, and carries the trigger totals from stat.
            SqlParameter[] params = getSqlParameters(now, statData, stat);
            sqlData.add(params);

            // Never empty here because the account row is always added, so every write issues one
            // batch even with no event entries.
            if (CollectionUtil.notEmpty(sqlData)) {
                DB.executeBatch(Constants.KemDBRoute.DB_ISCB_ROUTE, sql, sqlData);
            }

        } catch (Exception e) {

            if (!isBak) {
                // Only first-time failures are kept, keyed by their write time; failed backlog
                // retries stay where collectBakToDb found them.
                accountStatMapBak.computeIfAbsent(accountId, o -> new ConcurrentHashMap<>()).put(now, stat);
            }
            dbError = true;
            log.error(String.format("KemStatData-An error occurred while writing the KemStatData into db, accountId:%s, errorMsg:%s", accountId, e.getMessage()), e);
        }
        // Logged for both outcomes, with the time spent writing.
        log.info(String.format("KemStatData-ApiStatService-collectToDb done, the cost of witting db:%d(ms), InstanceId:%s, accountId:%s ", (System.currentTimeMillis() - startWriteDb), Instance.getInstanceId(), accountId));

        return !dbError;
    }

    private static SqlParameter[] getSqlParameters(long now, KemStatData statData,KemStat stat) {
        // Seventeen parameters in the same order as the insert's column list; each row gets a new
        // id from IDService.
        SqlParameter[] params = new SqlParameter[17];
        long id = IDService.get().genLongId();
        params[0] = new SqlParameter(":fid", Types.BIGINT, id);
        params[1] = new SqlParameter(":ftime", Types.BIGINT, now);
        params[2] = new SqlParameter(":fdsid", Types.BIGINT, statData.getDatasourceId());
        params[3] = new SqlParameter(":fevtid", Types.BIGINT, statData.getEventId());
        params[4] = new SqlParameter(":fevttype", Types.INTEGER, statData.getEventType().getCode());
        params[5] = new SqlParameter(":fevttriggercnt", Types.BIGINT, stat.getTriggerCount());
        params[6] = new SqlParameter(":fevttriggersuccnt", Types.BIGINT, stat.getSuccessTriggerCount());
        params[7] = new SqlParameter(":fevttriggerfailcnt", Types.BIGINT, stat.getFailTriggerCount());
        params[8] = new SqlParameter(":fevtincnt", Types.BIGINT, statData.getEventInCount());
        params[9] = new SqlParameter(":fevtoutcnt", Types.BIGINT, statData.getEventOutCount());
        params[10] = new SqlParameter(":fsubid", Types.BIGINT, statData.getSubId());
        params[11] = new SqlParameter(":fsubinstcnt", Types.BIGINT, statData.getSubInstCount());
        params[12] = new SqlParameter(":fsubinstsuccnt", Types.BIGINT, statData.getSubInstSucCount());
        params[13] = new SqlParameter(":fsubinstpartsuccnt", Types.BIGINT, statData.getSubInstPartSucCount());
        params[14] = new SqlParameter(":fsubinstignorecnt", Types.BIGINT, statData.getSubInstIgnoreCount());
        params[15] = new SqlParameter(":fsubinstfailcnt", Types.BIGINT, statData.getSubInstFailCount());
        params[16] = new SqlParameter(":fsubinsttotalcost", Types.BIGINT, statData.getSubInstTotalCost());
        return params;
    }

}
