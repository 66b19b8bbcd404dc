/*
 * Scheduled cleanup that deletes old rows from the event queue, the event and node logs, and the
 * trigger log. execute runs three independent steps in order: queue, then full logs, then trigger
 * logs. Each step catches and logs its own failure so the next step still runs. Every delete goes
 * through loopDeleteLog, which keeps selecting up to 500 matching ids and deleting them by id
 * until a short or empty batch shows nothing is left.
 */
package kd.isc.kem.core.log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.isc.kem.common.constants.ConfigConstant;
import kd.isc.kem.common.constants.Constants;
import kd.isc.kem.common.util.ConfigHelper;
import kd.isc.kem.common.util.DateUtil;
import kd.isc.kem.core.queue.KemQueueItemStatus;

/**
 * KEM清理队列和日志定时任务
 */
public class ClearLogTask extends AbstractTask {

    private static final Log log = LogFactory.getLog(ClearLogTask.class);
    /**
     * Rows selected and deleted per round; also the size below which a batch is taken as the last
     * one.
     */
    private static final int BATCH_SIZE=500;

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        //1.清理队列表中的状态为（F)成功的数据
        //2.清理日志表中的数据
        //3.清理触发日志
        clearFinishQueueLog();
        cleanFullLog();
        clearTriggerLog();

    }

    private void cleanFullLog() {
        // Retention days come from the system parameter kem_log_maxdays, or 30 when unset; with
        // 30, rows created more than 30 days before now are removed.
        String daysStr = ConfigHelper.getSystemParam("kem_log_maxdays", String.valueOf(30));
        try {
            // A non-numeric kem_log_maxdays fails this step alone; clearTriggerLog still runs.
            int days = Integer.parseInt(daysStr);
            String strLog = ResManager.loadKDString("kem-kem_cleanFullLog-日志保留时长 %s 天。",
                    "KemClearLog_6",
                    "isc-kem-core",
                    days);
            log.info(strLog);
            Date timeBeforeNDay = DateUtil.addDays(new Date(), -days);
            // The same cutoff is shared by both tables, so t_kem_log and t_kem_nodelog are trimmed
            // to the same window.
            Object[] whereArgs = {timeBeforeNDay};

            int count = loopDeleteLog(Constants.KemDBRoute.DB_ISCB_ROUTE, "t_kem_log", "FLOGID", "FCREATETIME < ?", whereArgs);

            String str="kem-kem_cleanFullLog-(1/3)日志清理任务执行成功，清理 %s　条。";
            strLog = ResManager.loadKDString(str,
                    "KemClearLog_0",
                    "isc-kem-core",
                    count);
            log.info(strLog);

            count = loopDeleteLog(Constants.KemDBRoute.DB_ISCB_ROUTE, "t_kem_nodelog", "FNODELOGID", "FCREATETIME < ?", whereArgs);


            str="kem-kem_cleanFullLog-(2/3)NodeLog日志清理任务执行成功，清理 %s　条。";
            strLog = ResManager.loadKDString(str,
                    "KemClearLog_1",
                    "isc-kem-core",
                    count);

            log.info(strLog);

        } catch (Exception e) {
            String str="kem-kem_cleanFullLog日志清理定时任务执行失败:%s";
            String strLog = ResManager.loadKDString(str,
                    "KemClearLog_2",
                    "isc-kem-core",
                    e.getMessage());
            log.error(strLog, e);
        }
    }


    private void clearFinishQueueLog() {
        try {
            String strLimitDay = ResManager.loadKDString("kem-kem_clearFinishQueueLog-消息队列保留时长 - 状态成功（F)：%1$s 天, 全部消息（ALL)： %2$s 天",
                    "KemClearLog_5",
                    "isc-kem-core",
                    SUCCESSLIMITDAY, ALLLIMITDAY);
            log.info(strLimitDay);

            //清理状态为成功的日志
            Date checkDate = new Date(System.currentTimeMillis() - SUCCESSLIMITDAY * 24 * 3600 * 1000);

            // The first pass removes only status-F1 rows scheduled at or before the 3-day cutoff.
            // The second pass then removes every row at or before the 7-day cutoff, whatever its
            // status.
            loopDeleteLog(ConfigConstant.DB_ROUTE, "t_kem_queue", "fid", "fscheduletime<=? and fstatus=?"
                    , new Object[]{checkDate, KemQueueItemStatus.F1});

            //清理所有日志
            Date checkDate2 = new Date(System.currentTimeMillis() - ALLLIMITDAY * 24 * 3600 * 1000);
            loopDeleteLog(ConfigConstant.DB_ROUTE, "t_kem_queue", "fid", "fscheduletime<=?"
                    , new Object[]{checkDate2});

            String str="kem-kem_clearFinishQueueLog-(3/3)QueueLog队列清理任务执行成功。";
            String strLog = ResManager.loadKDString(str,
                    "KemClearLog_3",
                    "isc-kem-core");
            log.info(strLog);

        } catch (Exception e) {

            String str="kem-kem_clearFinishQueueLog队列清理定时任务执行失败:%s。";
            String strLog = ResManager.loadKDString(str,
                    "KemClearLog_4",
                    "isc-kem-core",
                    e.getMessage());

            log.error(strLog, e);
        }
    }


    private void clearTriggerLog() {
        try {
            String strLimitDay = ResManager.loadKDString("kem-clearTriggerLog-触发日志保留时长 - 状态成功（S)：%1$s 天, 全部消息（ALL)： %2$s 天",
                    "KemClearLog_9",
                    "isc-kem-core",
                    SUCCESSLIMITDAY, ALLLIMITDAY);
            log.info(strLimitDay);

            //清理状态为成功的日志
            Date checkDate = new Date(System.currentTimeMillis() - SUCCESSLIMITDAY * 24 * 3600 * 1000);

            loopDeleteLog(Constants.KemDBRoute.DB_ISCB_ROUTE, "t_kem_trigger_log", "fid", "fcreatetime < ? and fstatus = ?"
                    , new Object[]{checkDate, Constants.Meta.KemTriggerLog.Status.S});

            //清理所有日志
            Date checkDate2 = new Date(System.currentTimeMillis() - ALLLIMITDAY * 24 * 3600 * 1000);
            loopDeleteLog(Constants.KemDBRoute.DB_ISCB_ROUTE, "t_kem_trigger_log", "fid", "fcreatetime < ?"
                    , new Object[]{checkDate2});


            String str="kem-kem_clearTriggerLog日志清理定时任务执行成功。";
            String strLog = ResManager.loadKDString(str,
                    "KemClearLog_10",
                    "isc-kem-core");

            log.info(strLog);
        } catch (Exception e) {
            String str="kem-kem_clearTriggerLog日志清理定时任务执行失败:%s。";
            String strLog = ResManager.loadKDString(str,
                    "KemClearLog_11",
                    "isc-kem-core",
                    e.getMessage());
            log.error(strLog, e);
        }
    }


    /**
     * 一批一批执行清理
     * 使用top分批查询要清理的数据
     *
     * @param dbRoute     数据库路由
     * @param tableName   表名
     * @param idColName  主键ID名称
     * @param whereCondition  清理规则（where语句）
     * @param param     sql参数
     * @return the number of rows deleted
     */
    private int loopDeleteLog(DBRoute dbRoute, String tableName, String idColName, String whereCondition, Object[] param) {

        int count = 0;
        boolean finish = false;
        // Re-running the same query works because each round's rows are deleted before the next
        // select, so the filter only sees rows still left.
        String sql = "select top " + BATCH_SIZE + " " + idColName + " from " + tableName + " where " + whereCondition;
        String delete = "delete from " + tableName + " where " + idColName + " in ";
        String algoKey = "ClearLogTask.loopDeleteLog";
        while (!finish) {
            try (DataSet dataSet = DB.queryDataSet(algoKey, dbRoute, sql, param);) {
                if (dataSet.isEmpty()) {

                    break;
                }
                //获取要删除的ids
                List<Object> ids = new ArrayList<Object>(16);
                while (dataSet.hasNext()) {
                    Object id = dataSet.next().get(idColName);
                    ids.add(id);
                }


                if (ids.isEmpty()) {

                    break;
                }

                //数量小于批次认为已经查询完
                if (ids.size() < BATCH_SIZE) {

                    // With 1200 matching rows the rounds take 500, 500 and 200; the last round
                    // sets finish and 1200 is returned. With exactly 1000 rows, the third select
                    // is empty and the loop breaks instead.
                    finish = true;
                }

                // 执行删除
                String idsCond = ids.stream().map(Object::toString).collect(Collectors.joining(","));

                DB.execute(dbRoute, delete + " (" + idsCond + ")");
                // The count adds up the selected ids, not the number of rows the delete statement
                // reports.
                count += ids.size();
            }
        }
        return count;
    }

    /**
     * Retention in days for successful rows and for all queue and trigger rows; declared long so
     * the day-to-millisecond products are computed in long.
     */
    private static final long SUCCESSLIMITDAY = 3;
    private static final long ALLLIMITDAY = 7;


}
