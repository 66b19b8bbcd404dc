/*
 * Keeps one queue loader per account id and, when an account's first loader is created, submits it
 * to the main queue thread pool together with three maintenance tasks that resubmit themselves.
 * UpdateOnline keeps this worker's heartbeat row in t_kem_queue_worker current. WorkerChecker
 * finds worker rows whose heartbeat is at least 30 minutes old, returns that host's running (R1)
 * items to C1, and then deletes those rows. UnackItemChecker marks R1 items started more than 30
 * minutes ago as T1. getKemEnabled separately reports whether any enabled subscription with status
 * B exists.
 */
package kd.isc.kem.core.queue.impl.db;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.kem.common.constants.ConfigConstant;
import kd.isc.kem.common.util.DataUtil;
import kd.isc.kem.common.util.JacksonUtil;
import kd.isc.kem.core.event.CronEvent;
import kd.isc.kem.core.queue.KemQueueItemStatus;
import kd.isc.kem.core.queue.KemQueueThreadMgr;
import kd.isc.kem.core.queue.KemQueueType;
import kd.isc.kem.core.queue.KemQueueUtil;
import kd.isc.kem.core.subscribe.model.SubscribeInfo;

/**
 * 基于数据库的队列管理类
 */
public class KemDbQueueMgr
{
	private static final Log log = LogFactory.getLog(KemDbQueueMgr.class);
	/**
	 * Keyed by account id; the synchronized map makes each get and put atomic, and creation is
	 * also guarded by lockObject so the check-then-put runs once per key.
	 */
	private static final Map<String, KemDbQueueLoader> tasks = Collections.synchronizedMap(new HashMap<>());
	/**
	 * 初始化worker后,延迟一段时间再启动checker
	 */
	private static final int INIT_THREAD_DELAY = 30;
	private static final Object lockObject = new Object();
	
	private KemDbQueueMgr()
	{
	}

	public static void clearDbLoader()
	{
		// Only empties the map; tasks already submitted keep resubmitting themselves, and a later
		// getLoader for the same account creates a new loader and submits another set of tasks.
		tasks.clear();
	}

	public static KemDbQueueLoader getLoader()
	{
		String key = RequestContext.get().getAccountId();
		KemDbQueueLoader loader = tasks.get(key);
		if (loader == null)
		{
			// Double-checked creation: the second get inside the lock stops two racing threads
			// from each creating a loader and scheduling duplicate maintenance tasks.
			synchronized (lockObject)
			{
				loader = tasks.get(key);
				if (loader == null)
				{
					loader = new KemDbQueueLoader();
					tasks.put(key, loader);
					// The loader and heartbeat start after a delay of 5, while the two checkers
					// wait INIT_THREAD_DELAY (30) in the same delay unit used by submit.
					KemQueueThreadMgr.MAIN.submit(loader, 5);
					KemQueueThreadMgr.MAIN.submit(new UpdateOnline(), 5);
					KemQueueThreadMgr.MAIN.submit(new WorkerChecker(), INIT_THREAD_DELAY);
					KemQueueThreadMgr.MAIN.submit(new UnackItemChecker(), INIT_THREAD_DELAY);
				}
			}
		}
		return loader;
	}

	public static boolean getKemEnabled()
	{
		boolean existsKemSub = false;
		try
		{
			// Existence check only: one matching row is enough to report the service as enabled.
			SqlBuilder sql = new SqlBuilder().append("select top 1 fid from t_kem_sub where fenable='1' and fstatus='B' ");
			try (DataSet dataSet = DB.queryDataSet("kem.sub", ConfigConstant.DB_ROUTE, sql))
			{
				if (dataSet != null && !dataSet.isEmpty())
				{
					log.info("KEM--Kem service is enabled, accountId：" + RequestContext.get().getAccountId());
					existsKemSub = true;
				}
			}
		}
		catch (Exception nothing)
		{
			log.info(String.format("KEM-Error occurred when Loading t_kem_sub, accountId：%s,error message: %s",
					RequestContext.get().getAccountId(), nothing.getMessage()));
		}
		return existsKemSub;
	}

	/**
	 * Goes through getLoader, so calling it can create the loader and start its tasks for the
	 * current account.
	 */
	static long getWorkerId()
	{
		return KemDbQueueMgr.getLoader().getId();
	}

	/**
	 * 每隔5分钟更新一次在线时间
	 */
	private static class UpdateOnline implements Runnable
	{

		@Override
		public void run()
		{
			try
			{
				long workerId = KemDbQueueMgr.getWorkerId();
				SqlBuilder sql = new SqlBuilder().append(
						"UPDATE t_kem_queue_worker set factiveat=? WHERE fid=?",
						new Date(), workerId);
				int updateCount = DB.update(ConfigConstant.DB_ROUTE, sql);
				// Update-then-insert: on the first run no row exists, so updateCount is 0 and the
				// row is inserted; on later runs only factiveat is refreshed.
				if (updateCount == 0)
				{
					String host = KemQueueUtil.getHostName(workerId);
					sql = new SqlBuilder().append(
							"INSERT INTO t_kem_queue_worker (fid,fhost,factiveat) values (?,?,?)",
							workerId, host, new Date());
					DB.execute(ConfigConstant.DB_ROUTE, sql);
				}
			}
			finally
			{
				// In finally, so the task is rescheduled with delay 300 even when the SQL throws;
				// the exception still propagates out of run.
				KemQueueThreadMgr.MAIN.submit(this, 300);
			}
		}

	}

	/**
	 * 清理死亡节点
	 */
	private static class WorkerChecker implements Runnable
	{

		@Override
		public void run()
		{
			try
			{
				SqlBuilder sql = new SqlBuilder().append(
						"select fid,fhost,factiveat from t_kem_queue_worker where factiveat<=?",
						new Date(System.currentTimeMillis() - 30 * 60 * 1000l));
				List<Object> delIds = new ArrayList<>(2);
				try (DataSet ds = DB.queryDataSet("kem.queue", ConfigConstant.DB_ROUTE, sql))
				{
					for (Row row : ds)
					{
						Long id = row.getLong("fid");
						String host = row.getString("fhost");
						// Items are requeued before any worker row is deleted; if requeueing
						// throws, the delete below is skipped and the rows are found again on the
						// next run.
						updateByHost(id, host);
						delIds.add(id);
					}
				}
				if (!delIds.isEmpty())
				{
					sql = new SqlBuilder().append("DELETE FROM t_kem_queue_worker where ")
							.appendIn("fid", delIds);
					DB.execute(ConfigConstant.DB_ROUTE, sql);
				}
			}
			finally
			{
				KemQueueThreadMgr.MAIN.submit(this, 300);
			}
		}

		public void updateByHost(long workId, String host)
		{
			String queueSql = "select fid,fdata,ftype from t_kem_queue where fdeliveryhost=? and fstatus=?";
			try (DataSet dataSet = DB.queryDataSet("kem.updateByHost", ConfigConstant.DB_ROUTE,
					queueSql, host, KemQueueItemStatus.R1.name()))
			{
				for (Row row : dataSet)
				{
					Long id = row.getLong("fid");
					String data = row.getString("fdata");
					KemQueueType type = KemQueueType.getQueueType(DataUtil.i(row.getString("ftype")));
					// Resets fstarttime and fmodifytime to null so the item looks newly waiting.
					String sql = "UPDATE t_kem_queue set fstatus=?,fstarttime=null,fmodifytime=null,fdata=? WHERE fid=? and fstatus=?";
					String newData = data;
					// Event data and the SubscribeInfo inside Cron data are rebuilt with a new id
					// from ID.genLongId, and their other fields are copied; other queue types keep
					// their data unchanged.
					if (type == KemQueueType.Event)
					{
						SubscribeInfo dataObj = JacksonUtil.readValue(data, SubscribeInfo.class);
						newData = JacksonUtil.writeValueAsString(new SubscribeInfo(ID.genLongId(),
								dataObj.getSubId(), dataObj.getSrcSubId(),
								dataObj.getSubNumber(), dataObj.getEvent(), dataObj.getDate(),
								dataObj.getRequestId()));
					}
					else if (type == KemQueueType.Cron)
					{
						CronEvent dataObj = JacksonUtil.readValue(data, CronEvent.class);
						SubscribeInfo subInfo = dataObj.getSubInfo();
						dataObj.setSubInfo(new SubscribeInfo(ID.genLongId(), subInfo.getSubId(),
								subInfo.getSrcSubId(), subInfo.getSubNumber(), subInfo.getEvent(),
								subInfo.getDate(), subInfo.getRequestId()));
						newData = JacksonUtil.writeValueAsString(dataObj);
					}
					// The fstatus=R1 condition leaves untouched any item that finished or changed
					// state after it was selected.
					DB.update(ConfigConstant.DB_ROUTE, sql, KemQueueItemStatus.C1, newData, id,
							KemQueueItemStatus.R1);
				}
			}
		}
	}

	/**
	 * 清理30分钟没有处理完的消息
	 */
	private static class UnackItemChecker implements Runnable
	{

		@Override
		public void run()
		{
			try
			{
				updateUnackItem();
			}
			finally
			{
				KemQueueThreadMgr.MAIN.submit(this, 300);
			}
		}

		private void updateUnackItem()
		{
			Date checkDate = new Date(System.currentTimeMillis() - 30 * 60 * 1000l);
			Date startDate = new Date(0l);
			// fstarttime>Date(0) skips rows whose start time is at or before the epoch; for
			// example, an R1 item started 40 minutes ago becomes T1, while one started 10 minutes
			// ago is left alone.
			String sql = "UPDATE t_kem_queue set fstatus=?,fmodifytime=? WHERE fstatus=? and fstarttime>? and fstarttime<? ";
			DB.update(ConfigConstant.DB_ROUTE, sql, KemQueueItemStatus.T1, new Date(),
					KemQueueItemStatus.R1, startDate, checkDate);
		}
	}
}
