/*
 * Rolls per-minute event statistics up into coarser rows of one summary table for the current
 * account: ftype 1 per hour, 2 per local day, 7 per day across all keys, 9 as one grand total, and
 * 10 as the last run's status and cost. start checks the enable switch and the optional deploying
 * app. aggrAllData then throttles per account, checks the account parameter and takes a
 * distributed lock. Finally aggrData runs aggrByHour, aggrByDay and aggrByAll in that order. Each
 * stage deletes its target range and re-inserts it in its own new transaction, so reruns rebuild
 * rows rather than double count them.
 */
package kd.isc.kem.core.statdata;

import java.sql.Types;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.SqlParameter;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.util.DateUtil;
import kd.bos.openapi.common.util.SysUtil;
import kd.isc.kem.common.constants.Constants.KemDBRoute;
import kd.isc.kem.common.exception.KemException;
import kd.isc.kem.common.util.StringUtil;

public class KemAggrService {

    private static final Log log = LogFactory.getLog(KemAggrService.class);
    private static final int aggrInterval = KemStatConstant.AggrInterval;
    /**
     * Last successful aggregation time in epoch milliseconds, per account id. It is static, so all
     * instances in this JVM share it, and it is written only after a successful run.
     */
    private static final Map<String, Long> lastAggrTimeMap = new ConcurrentHashMap<>(8);
    /**
     * Both table names carry surrounding spaces so they can be concatenated between SQL keywords
     * without extra spacing.
     */
    public static final String T_KEM_STATDATA_MIN = " t_kem_statdata_min ";
    public static final String T_KEM_STATDATA_SUM = " t_kem_statdata_sum ";

    /**
     * Returns quietly when either gate fails; isForceRefresh only bypasses the time throttle in
     * aggrAllData, not the switches or the lock.
     */
    public void start(boolean isForceRefresh) {

        boolean isKemStatEnable = KemStatUtil.getMCKemStatEnable();
        if (!isKemStatEnable) {

            log.info("KemStatData-KemAggrService was disabled. MCKemStatEnable[{}]: false",
                KemStatConstant.MC_KEM_STAT_ENABLE);

            return;
        }

        // An empty property lets every node run aggregation; otherwise only nodes that deploy that
        // app go on.
        String aggrAppId = System.getProperty(KemStatConstant.MC_KEM_AGGR_APPID, "");
        if (!StringUtil.isEmpty(aggrAppId) && !SysUtil.isCurrentNodeDeployApp(aggrAppId)) {
            log.info(String.format(
                "KemStatData-KemAggrService was not deployed in this node. IsCurrentNodeDeployApp:%b, AppIds:%s, aggrAppId:%s, InstnaceId:%s",
                SysUtil.isCurrentNodeDeployApp(aggrAppId), Arrays.toString(Instance.getAppIds()), aggrAppId,
                Instance.getInstanceId()));
            return;
        }

        aggrAllData(isForceRefresh);
    }

    /**
     * Normal scheduled entry, subject to the 155-second per-account throttle.
     */
    public void start() {
        this.start(false);
    }

    /**
     * 按账套聚合统计数据，受统计开关控制
     */
    private boolean aggrAllData(boolean isForceRefresh) {
        // A missing entry counts as time 0, so the first call in this JVM for an account always
        // passes the throttle.
        Long lastAggrTime = lastAggrTimeMap.get(RequestContext.get().getAccountId());
        if (lastAggrTime == null) {
            lastAggrTime = 0L;
        }

        // 跑两次之间的间隔时间，如果小于此时时间，跳过-----正常模式
        if (!isForceRefresh && (System.currentTimeMillis() - lastAggrTime) < 155000L) {
            // Skipped runs return false and leave the stored time unchanged. For example, a last
            // success at 1,000,000 ms and a call at 1,100,000 ms give a 100,000 ms gap, under
            // 155,000, so nothing runs.
            return false;
        }

        boolean aggrStatus = false;
        try {
            String accountId = RequestContext.get().getAccountId();
            boolean isKemStatEnableParameter = KemStatUtil.getKemStatEnableParameter();
            if (!isKemStatEnableParameter) {

                log.info(String.format(
                    "KemStatData-KemAggrService was disabled. KemStatEnableParameter[%s]:false, accountId:%s, tenantId:%s",
                    KemStatConstant.KEM_STAT, accountId, RequestContext.get().getTenantId()));
                return false;
            }

            // One lock per account: the same account is serialized across nodes while different
            // accounts can aggregate at the same time.
            String lockKey = "KemAggrService-" + accountId;

            try (DLock lock = DLock.create(lockKey)) {
                // 最多等待10秒获取锁
                if (lock.tryLock(10000L)) {
                    aggrStatus = aggrData(accountId);
                } else {
                    // Not getting the lock within 10 seconds counts as a failed run: aggrStatus
                    // stays false, no time is stored, and the next call tries again.
                    log.info(String.format("KemStatData-KemAggrService-DLock Failed: accountId:%s", accountId));
                }
            }
        } finally {
            // Only a successful aggregation stamps the time, so failed or disabled runs are
            // retried on the next call instead of waiting out the throttle.
            if (aggrStatus) {
                lastAggrTimeMap.put(RequestContext.get().getAccountId(), System.currentTimeMillis());
            }
        }
        return aggrStatus;
    }

    /**
     * Each stage commits in its own transaction, so an exception in aggrByDay leaves aggrByHour's
     * work committed and skips aggrByAll. Errors are logged and turned into false rather than
     * rethrown, and the status row is written either way.
     */
    private boolean aggrData(String accountId) {

        long startTime = System.currentTimeMillis();
        boolean status = true;
        try {
            // Hour-aligned start of the rebuilt range, or epoch zero when the minute table was
            // empty; epoch zero makes the next two stages return at once.
            Date minDate = aggrByHour(accountId);
            aggrByDay(minDate, accountId);
            aggrByAll(minDate, accountId);
            log.info(String.format("KemStatData-KemAggrService-aggregating done: accountId:%s, the cost(ms):%d ",
                accountId, (System.currentTimeMillis() - startTime)));
        } catch (Exception ex) {

            log.error(String.format(
                "KemStatData-KemAggrService An error occurred while write aggregating the KemStatData: accountId:%s, errorMsg:%s, ",
                accountId, ex.getMessage()), ex);
            status = false;
        }

        long cost = System.currentTimeMillis() - startTime;
        writeStatLog(cost, status, accountId);
        return status;
    }

    /**
     * Raw offset of the JVM default time zone in milliseconds, without daylight saving, used to
     * align day buckets to local midnight.
     */
    private int getTimeOffset() {
        return TimeZone.getDefault().getRawOffset();
    }

    /**
     * Earliest minute-row time as epoch milliseconds; callers treat epoch zero as no minute data
     * to aggregate.
     */
    public Date queryMinDateByMinute() {
        String sql = "select min(ftime) as ftime from " + T_KEM_STATDATA_MIN;
        return DB.query(KemDBRoute.DB_ISCB_ROUTE, sql, rs -> {
            Date date = new Date(0);
            if (rs.next()) {
                long minDate = rs.getLong(1);
                date = new Date(minDate);
            }
            return date;
        });
    }

    /**
     * 按小时聚合分钟到小时粒度数据
     */
    public Date aggrByHour(String accountId) {
        // A new transaction makes the two deletes and the insert commit or roll back together,
        // apart from any outer transaction.
        try (TXHandle handle = TX.requiresNew()) {
            try {
                // The cutoff is now minus MaxServerTimeDiff (600 s), leaving room for clock
                // differences between servers.
                Date currentTime = getCurrentTime();
                Date queryMinDateByMinute = queryMinDateByMinute();
                if (queryMinDateByMinute.compareTo(new Date(0)) <= 0) {
                    return new Date(0);
                }
                Date minDate = DateUtil.getMinDate(queryMinDateByMinute, currentTime);

                // Never reaches back more than MaxReCalcDays (7) days. Minute rows older than that
                // are not aggregated but are still removed by the minute delete below.
                Date lowDate = DateUtil.getDateAdd(new Date(), Calendar.DAY_OF_YEAR, -KemStatConstant.MaxReCalcDays);
                if (minDate.compareTo(lowDate) < 0) {
                    minDate = lowDate;
                }
                Date minDateWithoutMinute = DateUtil.getDateWithoutMinute(minDate);
                // Integer division floors to a whole hour in epoch milliseconds, the same bucket
                // formula the INSERT uses, so the delete boundary sits on a bucket edge; e.g.
                // 7,300,000 becomes 2 × 3,600,000 = 7,200,000.
                long nMinDateWithoutMinute = (minDateWithoutMinute.getTime() / 3600000) * 3600000;

                // 删除起始时间之后的小时数据
                String sql = "DELETE from " + T_KEM_STATDATA_SUM + " where ftype=1 and ftime>=?";
                SqlParameter[] params =
                    new SqlParameter[] {new SqlParameter(":FTime", Types.BIGINT, nMinDateWithoutMinute)};
                // Deleting from the start hour and then re-inserting makes the stage repeatable:
                // hours at or after the start are rebuilt wholly from minute rows instead of being
                // added to.
                DB.execute(KemDBRoute.DB_ISCB_ROUTE, sql, params);

                // 从分钟到小时的聚合
                sql =
                    "INSERT INTO " + T_KEM_STATDATA_SUM
                        + " (ftime,fdsid,fevtid,fevttype,fevttriggercnt,fevttriggersuccnt,fevttriggerfailcnt,fevtincnt,fevtoutcnt,fsubid,fsubinstcnt,fsubinstsuccnt,fsubinstpartsuccnt,fsubinstignorecnt,fsubinstfailcnt,fsubinsttotalcost,ftype) "
                        + " SELECT  floor(ftime/(1000*3600))*(1000*3600)  as ftime,fdsid,fevtid,fevttype,SUM(fevttriggercnt) as fevttriggercnt, SUM(fevttriggersuccnt) as fevttriggersuccnt, SUM(fevttriggerfailcnt) as fevttriggerfailcnt, SUM(fevtincnt) as fevtincnt,SUM(fevtoutcnt) as fevtoutcnt, fsubid,SUM(fsubinstcnt) as fsubinstcnt,SUM(fsubinstsuccnt) as fsubinstsuccnt,SUM(fsubinstpartsuccnt) as fsubinstpartsuccnt,SUM(fsubinstignorecnt) as fsubinstignorecnt,SUM(fsubinstfailcnt) as fsubinstfailcnt,SUM(fsubinsttotalcost) as fsubinsttotalcost,1 as ftype "
                        + " from " + T_KEM_STATDATA_MIN + " where ftime>=? " + " group by floor(ftime/(1000*3600))*(1000*3600) ,fsubid,fevtid,fevttype,fdsid ";
                // Uses the same start as the delete, so exactly the cleared hours are refilled.
                // The result is one row per hour and per fdsid, fevtid, fevttype and fsubid, with
                // counters summed and ftype 1.
                params = new SqlParameter[] {new SqlParameter(":FTime", Types.BIGINT, nMinDateWithoutMinute)};
                DB.execute(KemDBRoute.DB_ISCB_ROUTE, sql, params);

                // 删除数据
                sql = "DELETE from " + T_KEM_STATDATA_MIN + " where ftime<?";
                // Minute rows are kept from the start of the cutoff's hour onward, so the open
                // hour is rebuilt on the next run; e.g. now 10:57 gives cutoff 10:47, and rows
                // before 10:00 are dropped.
                long nCurrentTime = DateUtil.getDateWithoutMinute(currentTime).getTime();
                params = new SqlParameter[] {new SqlParameter(":FTime", Types.BIGINT, nCurrentTime)};
                DB.execute(KemDBRoute.DB_ISCB_ROUTE, sql, params);
                // aggrByDay and aggrByAll use this hour start as their lower bound.
                return minDateWithoutMinute;
            } catch (Exception e) {
                // Rolling back undoes this stage's deletes and insert; the wrapped exception stops
                // aggrData before the later stages.
                handle.markRollback();
                throw new KemException(e, "aggrByHour", e.getMessage());
            }
        }
    }

    /**
     * Latest ftime of the given type, never later than the current cutoff; the ftime>0 filter
     * keeps rows stored at time 0 out.
     */
    public Date queryMaxDateByType(int type) {
        String sql = "select max(ftime) as ftime from " + T_KEM_STATDATA_SUM + " where ftime>0 and ftype=? ";
        SqlParameter[] params = new SqlParameter[] {new SqlParameter(":FTime", Types.INTEGER, type)};
        return DB.query(KemDBRoute.DB_ISCB_ROUTE, sql, params, rs -> {
            Date date = getCurrentTime();
            if (rs.next()) {
                long nDbDate = rs.getLong(1);
                Date dbDate = new Date(nDbDate);
                // Taking the earlier of the two keeps a stored time beyond the cutoff from pushing
                // the start past it.
                if (date.compareTo(dbDate) > 0) {
                    date = dbDate;
                }
            }
            return date;
        });
    }

    /**
     * 按天聚合小时到天粒度数据
     */
    public Date aggrByDay(Date minDate, String accountId) {
        // Runs in its own new transaction, so the day rebuild commits or rolls back as one unit.
        try (TXHandle handle = TX.requiresNew()) {
            try {
                int timeOffset = getTimeOffset();
                // Epoch zero from aggrByHour means there was no minute data, so nothing is
                // rebuilt.
                if (minDate.compareTo(new Date(0)) <= 0) {
                    return new Date(0);
                }
                Date queryMaxDate = queryMaxDateByType(KemStatType.DAY);
                minDate = DateUtil.getMinDate(queryMaxDate, minDate);

                // Stepping back one extra day before truncating also rebuilds the previous day,
                // whose hour rows the hour stage may have just rewritten.
                Date minDateWithoutHour =
                    DateUtil.getDateWithoutHour(DateUtil.getDateAdd(minDate, Calendar.DAY_OF_YEAR, -1));
                // Shifts to local time, floors to a whole day and shifts back, giving local
                // midnight in epoch ms. With an offset of 28,800,000, the time 1,000,000,000 gives
                // 1,028,800,000 / 86,400,000 = 11, then 950,400,000 − 28,800,000 = 921,600,000.
                long nMinDateWithoutHour =
                    ((minDateWithoutHour.getTime() + timeOffset) / (24 * 3600000)) * (24 * 3600000) - timeOffset;

                // 删除起始日期之后的天数据
                String sql = "DELETE from " + T_KEM_STATDATA_SUM + " where ftype=2 and ftime>=?";
                SqlParameter[] params =
                    new SqlParameter[] {new SqlParameter(":FTime", Types.BIGINT, nMinDateWithoutHour)};
                // Clears day rows from that local midnight so the insert below rebuilds them
                // instead of adding duplicates.
                DB.execute(KemDBRoute.DB_ISCB_ROUTE, sql, params);

                // 从小时到天的聚合
                String timeGrp = " floor((ftime+" + timeOffset + ")/(24*1000*3600))*(24*1000*3600)-(" + timeOffset + ")";
                // timeGrp applies the same local-midnight formula in SQL, so each hour row lands
                // in a day bucket that lines up with the delete boundary; rows get ftype 2.
                sql = "INSERT INTO " + T_KEM_STATDATA_SUM
                    + " (ftime,fdsid,fevtid,fevttype,fevttriggercnt,fevttriggersuccnt,fevttriggerfailcnt,fevtincnt,fevtoutcnt,fsubid,fsubinstcnt,fsubinstsuccnt,fsubinstpartsuccnt,fsubinstignorecnt,fsubinstfailcnt,fsubinsttotalcost,ftype) "
                    + " SELECT " + timeGrp
                    + " as ftime,fdsid,fevtid,fevttype,SUM(fevttriggercnt) as fevttriggercnt, SUM(fevttriggersuccnt) as fevttriggersuccnt, SUM(fevttriggerfailcnt) as fevttriggerfailcnt, SUM(fevtincnt) as fevtincnt,SUM(fevtoutcnt) as fevtoutcnt, fsubid,SUM(fsubinstcnt) as fsubinstcnt,SUM(fsubinstsuccnt) as fsubinstsuccnt,SUM(fsubinstpartsuccnt) as fsubinstpartsuccnt,SUM(fsubinstignorecnt) as fsubinstignorecnt,SUM(fsubinstfailcnt) as fsubinstfailcnt,SUM(fsubinsttotalcost) as fsubinsttotalcost,2 as ftype "
                    + " from " + T_KEM_STATDATA_SUM + " where ftype=1 and ftime>=? " + " group by " + timeGrp
                    + ",fsubid,fevtid,fevttype,fdsid ";
                params = new SqlParameter[] {new SqlParameter(":FTime", Types.BIGINT, nMinDateWithoutHour)};
                DB.execute(KemDBRoute.DB_ISCB_ROUTE, sql, params);

                // 删除数据
                params = new SqlParameter[] {new SqlParameter(":FTime", Types.BIGINT, nMinDateWithoutHour)};
                // Hour rows before the boundary are removed, so hour detail is kept only from the
                // rebuilt range onward.
                sql = "DELETE from " + T_KEM_STATDATA_SUM + " where ftime<? and ftype=1";
                DB.execute(KemDBRoute.DB_ISCB_ROUTE, sql, params);

                // Returns the truncated day start; aggrData does not use this value.
                return minDateWithoutHour;
            } catch (Exception e) {
                handle.markRollback();
                throw new KemException(e, "aggrByDay", e.getMessage());
            }
        }
    }

    /**
     * 全部数据聚合
     */
    public Date aggrByAll(Date minDate, String accountId) {
        // Runs in its own new transaction, so the retention delete and total rebuilds commit
        // together.
        try (TXHandle handle = TX.requiresNew()) {
            try {
                // Epoch zero means there was no minute data, so totals are left as they are.
                if (minDate.compareTo(new Date(0)) <= 0) {
                    return new Date(0);
                }

                // 删除超过保留期的天数据
                long nDataKeepDate = getDataKeepDate().getTime();
                // Day rows older than AggrDataKeepDays (365) before now are removed before the
                // daily totals are rebuilt.
                String sql = "DELETE from " + T_KEM_STATDATA_SUM + " where ftime<? and ftype=2 ";
                SqlParameter[] params =
                    new SqlParameter[] {new SqlParameter(":FTime", Types.BIGINT, nDataKeepDate)};
                DB.execute(KemDBRoute.DB_ISCB_ROUTE, sql, params);
                // The latest row of type KemStatType.SUM_DAY, capped at the cutoff, is combined
                // with minDate to choose where rebuilding starts.
                Date queryMaxDate = queryMaxDateByType(KemStatType.SUM_DAY);
                Date queryMinDate = DateUtil.getMinDate(queryMaxDate, minDate);

                Date twoDays = DateUtil.getDateAdd(queryMinDate, Calendar.DAY_OF_YEAR, -2);
                // Two days back, truncated to a day by getDateWithoutHour, so the most recent
                // stored days are rebuilt from the current day rows.
                long n2Days = DateUtil.getDateWithoutHour(twoDays).getTime();
                params = new SqlParameter[] {new SqlParameter(":FTime", Types.BIGINT, n2Days)};
                sql = "DELETE from " + T_KEM_STATDATA_SUM + " where ftype=7 and ftime>=?";
                // Clears ftype 7 rows from that day so the insert refills them without duplicates.
                DB.execute(KemDBRoute.DB_ISCB_ROUTE, sql, params);

                // 从天到全部粒度的聚合
                sql =
                    "INSERT INTO " + T_KEM_STATDATA_SUM
                        + " (ftime,fdsid,fevtid,fevttype,fevttriggercnt,fevttriggersuccnt,fevttriggerfailcnt,fevtincnt,fevtoutcnt,fsubid,fsubinstcnt,fsubinstsuccnt,fsubinstpartsuccnt,fsubinstignorecnt,fsubinstfailcnt,fsubinsttotalcost,ftype) "
                        + " SELECT ftime,0 as fdsid,0 as fevtid,0 as fevttype,SUM(fevttriggercnt) as fevttriggercnt, SUM(fevttriggersuccnt) as fevttriggersuccnt, SUM(fevttriggerfailcnt) as fevttriggerfailcnt, SUM(fevtincnt) as fevtincnt,SUM(fevtoutcnt) as fevtoutcnt, 0 as fsubid,SUM(fsubinstcnt) as fsubinstcnt,SUM(fsubinstsuccnt) as fsubinstsuccnt,SUM(fsubinstpartsuccnt) as fsubinstpartsuccnt,SUM(fsubinstignorecnt) as fsubinstignorecnt,SUM(fsubinstfailcnt) as fsubinstfailcnt,0 as fsubinsttotalcost,7 as ftype "
                        + " from " + T_KEM_STATDATA_SUM + " where ftype=2 and ftime>=? " + " group by ftime ";
                params = new SqlParameter[] {new SqlParameter(":FTime", Types.BIGINT, n2Days)};
                // Each day's rows are summed across every key into one ftype 7 row per ftime, with
                // key columns and fsubinsttotalcost written as 0.
                DB.execute(KemDBRoute.DB_ISCB_ROUTE, sql, params);

                // 聚合总数
                sql = "DELETE from " + T_KEM_STATDATA_SUM + " where ftype=9";
                // The grand total is always wiped and rebuilt in full.
                DB.execute(KemDBRoute.DB_ISCB_ROUTE, sql);
                // Binding 0 makes the filter ftime>=0, so every ftype 7 row with a non-negative
                // time feeds the single ftype 9 row stored at time 0.
                params = new SqlParameter[] {new SqlParameter(":FTime", Types.BIGINT, 0)};
                sql =
                    "INSERT INTO " + T_KEM_STATDATA_SUM + " (ftime,fdsid,fevtid,fevttype,fevttriggercnt,fevttriggersuccnt,fevttriggerfailcnt,fevtincnt,fevtoutcnt,fsubid,fsubinstcnt,fsubinstsuccnt,fsubinstpartsuccnt,fsubinstignorecnt,fsubinstfailcnt,fsubinsttotalcost,ftype) "
                        + " SELECT 0 as ftime,0 as fdsid,0 as fevtid,0 as fevttype,SUM(fevttriggercnt) as fevttriggercnt, SUM(fevttriggersuccnt) as fevttriggersuccnt, SUM(fevttriggerfailcnt) as fevttriggerfailcnt, SUM(fevtincnt) as fevtincnt,SUM(fevtoutcnt) as fevtoutcnt, 0 as fsubid,SUM(fsubinstcnt) as fsubinstcnt,SUM(fsubinstsuccnt) as fsubinstsuccnt,SUM(fsubinstpartsuccnt) as fsubinstpartsuccnt,SUM(fsubinstignorecnt) as fsubinstignorecnt,SUM(fsubinstfailcnt) as fsubinstfailcnt,0 as fsubinsttotalcost,9 as ftype "
                        + " from " + T_KEM_STATDATA_SUM + " where ftype=7 and ftime>=? ";
                DB.execute(KemDBRoute.DB_ISCB_ROUTE, sql, params);

                // Returns the retention cutoff; aggrData does not use it.
                return getDataKeepDate();
            } catch (Exception e) {
                handle.markRollback();
                throw new KemException(e, "aggrByAll", e.getMessage());
            }
        }
    }

    /**
     * 365 days before the current moment, not aligned to a day boundary.
     */
    private Date getDataKeepDate() {
        return DateUtil.getDateAdd(new Date(), Calendar.DAY_OF_YEAR, -KemStatConstant.AggrDataKeepDays);
    }

    /**
     * Now minus 600 seconds; the stages use it as the upper limit for the dates they work from.
     */
    private Date getCurrentTime() {
        return DateUtil.getDateAdd(new Date(), Calendar.SECOND, -KemStatConstant.MaxServerTimeDiff);
    }

    /**
     * 记录一下聚合耗时
     * 
     * @param cost 聚合耗时
     * @param status 是否聚合成功
     */
    private void writeStatLog(long cost, boolean status, String accountId) {
        // The flag is stored in fsubinstsuccnt: 1 for success, 0 for failure.
        int statusCode = status ? 1 : 0;

        try (TXHandle handle = TX.requiresNew()) {
            try {
                // 如果已经存在，直接删除
                {
                    // Deleting first keeps a single ftype 10 row that holds only the latest run.
                    String sql = "DELETE from " + T_KEM_STATDATA_SUM + " where ftype=10 and ftime>0 ";
                    DB.execute(KemDBRoute.DB_ISCB_ROUTE, sql);
                }

                // 插入记录
                {
                    String sql =
                        "INSERT INTO " + T_KEM_STATDATA_SUM
                            + " (ftime,fdsid,fevtid,fevttype,fevttriggercnt,fevttriggersuccnt,fevttriggerfailcnt,fevtincnt,fevtoutcnt,fsubid,fsubinstcnt,fsubinstpartsuccnt,fsubinstignorecnt,fsubinstfailcnt,fsubinstsuccnt,fsubinsttotalcost,ftype) "
                            + " VALUES(?,0,0,0,0,0,0,0,0,0,0,0,0,0,?,?,10) ";
                    // The column list puts fsubinstsuccnt after fsubinstfailcnt, so the three
                    // placeholders bind by position to ftime (now), fsubinstsuccnt (status) and
                    // fsubinsttotalcost (cost in ms); the other 13 columns get 0.
                    SqlParameter[] params = new SqlParameter[] {new SqlParameter(":FTime", Types.BIGINT, new Date().getTime()),
                        new SqlParameter(":fsubinstsuccnt", Types.BIGINT, statusCode),
                        new SqlParameter(":fsubinsttotalcost", Types.BIGINT, cost)};

                    DB.execute(KemDBRoute.DB_ISCB_ROUTE, sql, params);
                }
            } catch (Exception e) {
                // A failure here is rolled back and logged but not thrown, so it never changes the
                // status that aggrData returns.
                handle.markRollback();
                log.error(String.format(
                    "KemStatData-KemAggrService An error occurred while writing aggregating log(writeStatLog), accountId:%s, errorMsg:%s ",
                    accountId, e.getMessage()), e);
            }
        }
    }
}
