/*
 * Writes and updates rows of t_kem_queue. add inserts a new item with its serialized request
 * context, truncated error message and remark, host tag and trace id, then records an in-queue
 * statistic. The other methods move items between statuses: setRunning claims a C1 item as R1 for
 * one worker, reEnQueue returns an item to C1 with a schedule time of now, setQueueItemStatus sets
 * a status unconditionally, cmpAndSetQueueItemStatus changes status only from an expected set, and
 * removeBySubId and deleteByMsgId mark items T1.
 */
package kd.isc.kem.core.queue.impl.db;

import java.io.IOException;
import java.util.Date;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.JSONUtils;
import kd.bos.util.NetAddressUtils;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.kem.common.constants.ConfigConstant;
import kd.isc.kem.common.util.JacksonUtil;
import kd.isc.kem.core.event.CronEvent;
import kd.isc.kem.core.queue.KemQueueItem;
import kd.isc.kem.core.queue.KemQueueItemStatus;
import kd.isc.kem.core.queue.KemQueueType;
import kd.isc.kem.core.queue.KemQueueUtil;
import kd.isc.kem.core.statdata.KemStatService;
import kd.isc.kem.core.subscribe.model.SubscribeInfo;

public class KemDbQueueSaver
{
	private static final Log LOG = LogFactory.getLog(KemDbQueueSaver.class);
	public static void add(KemQueueItem item)
	{
		String fctx = "";
		try
		{
			// If the request context cannot be serialized, an empty string is stored instead.
			fctx = JSONUtils.toString(item.getRequestContext());
		}
		catch (IOException ex)
		{
			fctx = "";
		}
		// Trimmed to 400 characters and null replaced by an empty string; the remark is trimmed to
		// 200 but is not given a default.
		String errMsg2 = StringUtil.trim(item.getErrMsg(), 400);
		if (errMsg2 == null)
		{
			errMsg2 = "";
		}
		String remark2 = StringUtil.trim(item.getRemark(), 200);

		SqlBuilder sql = new SqlBuilder()
				.append("insert into t_kem_queue (fid,ftype,fqueue,fdata,fstatus,fpriority,fscheduletime,fdeliveryCount,fqueuetag,fsubid,fcreatetime,fctx,ferrMsg,fremark,frequestid,ftraceid) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
						item.getId(), item.getType().getCode(), item.getQueue(),
						item.getData(), item.getStatus(), item.getPriority()
								.getCode(),
						item.getScheduleTime(), item.getDeliveryCount(),
						KemQueueUtil.getHostTag(), item.getSubId(),
						new Date(), fctx, errMsg2, remark2, item.getRequestId(),
						RequestContext.get().getTraceId());
		// The statistic is recorded only after the insert has executed.
		DB.execute(ConfigConstant.DB_ROUTE, sql);
		//统计数据
		inQueue(item);
	}

	/**
	 * Every Throwable is caught and logged, so a failure to parse or record the statistic never
	 * reaches the caller after the row is already inserted.
	 */
	private static void inQueue(KemQueueItem item)
	{
		try
		{
			// Only Event and Cron items are counted, each as one; items of other types add
			// nothing.
			if (KemQueueType.Event == item.getType())
			{
				SubscribeInfo info = JacksonUtil.readValue(item.getData(),
						SubscribeInfo.class);
				KemStatService.getInstance().inQueue(info, 1);
			}
			else if (KemQueueType.Cron == item.getType())
			{
				CronEvent cronEvent = JacksonUtil.readValue(item.getData(), CronEvent.class);
				SubscribeInfo info = cronEvent.getSubInfo();
				KemStatService.getInstance().inQueue(info, 1);
			}
		}
		catch (Throwable e)
		{
			LOG.error("KEM.inQueue.stat: {} in queue error.", item.getId());
		}
	}

	public static void removeBySubId(long subId)
	{
		String sql = "UPDATE t_kem_queue set fstatus=?,fmodifytime=?,ferrMsg=? WHERE fsubid=? and fstatus=?";
		// Only waiting (C1) items of the subscription become T1; items already running or finished
		// keep their status.
		DB.execute(ConfigConstant.DB_ROUTE, sql, KemQueueItemStatus.T1,
				new Date(), "sub is disabled", subId, KemQueueItemStatus.C1);
	}

	public static void deleteByMsgId(long msgId)
	{
		String sql = "UPDATE t_kem_queue set fstatus=?,fmodifytime=?,ferrMsg=? WHERE fid=?";
		// Applies whatever the current status is, and sets ferrMsg to "--".
		DB.execute(ConfigConstant.DB_ROUTE, sql, KemQueueItemStatus.T1,
				new Date(), "--", msgId);
	}

	public static void reEnQueue(long msgId, String errMsg)
	{
		String errMsg2 = StringUtil.trim(errMsg, 400);
		// Clears fstarttime and fmodifytime and sets fscheduleTime to now, so the item can be
		// picked up again immediately.
		SqlBuilder sql = new SqlBuilder()
				.append("UPDATE t_kem_queue set fstatus=?,fstarttime=?, fmodifytime=?, fscheduleTime=?,ferrMsg=? WHERE fid=?",
						KemQueueItemStatus.C1, null, null, new Date(),
						errMsg2, msgId);
		DB.update(ConfigConstant.DB_ROUTE, sql);
	}

	public static boolean setRunning(long msgId, long workerId)
	{
		// Stored in fdeliveryHost as the worker id string, a colon and the local IP address.
		String host = ID.toStringId(workerId) + ":" + NetAddressUtils.getLocalIpAddress();
		SqlBuilder sql = new SqlBuilder()
				.append("UPDATE t_kem_queue set fstatus=?,fstarttime=?,fdeliveryHost=? WHERE fid=? AND fstatus = ?",
						KemQueueItemStatus.R1, new Date(), host, msgId,KemQueueItemStatus.C1);
		int updateCount = DB.update(ConfigConstant.DB_ROUTE, sql);
		return updateCount > 0;
	}

	public static void setQueueItemStatus(long msgId,
			KemQueueItemStatus status, String errMsg)
	{
		String errMsg2 = "";
		// An error message is stored only for E1 and T1; for any other status ferrMsg is
		// overwritten with an empty string.
		if (status == KemQueueItemStatus.E1 || status == KemQueueItemStatus.T1)
		{
			errMsg2 = kd.isc.kem.common.util.StringUtil.substring(errMsg, 0, 400);
		}
		SqlBuilder sql = new SqlBuilder()
				.append("UPDATE t_kem_queue set fstatus=?,fmodifytime=?,ferrMsg=? WHERE fid=?",
						status, new Date(), errMsg2, msgId);
		DB.update(ConfigConstant.DB_ROUTE, sql);
	}

	public static boolean cmpAndSetQueueItemStatus(long msgId, Set<KemQueueItemStatus> expectStatus,
			KemQueueItemStatus newStatus)
	{
		SqlBuilder sql;
		// For E1 and T1 ferrMsg is left as it is, so an earlier message survives; for other
		// statuses it is cleared.
		if (newStatus == KemQueueItemStatus.E1
				|| newStatus == KemQueueItemStatus.T1)
		{
			sql = new SqlBuilder()
					.append("UPDATE t_kem_queue set fstatus=?,fmodifytime=? WHERE fid=?",
							newStatus, new Date(), msgId);
		}
		else
		{
			sql = new SqlBuilder()
					.append("UPDATE t_kem_queue set fstatus=?,fmodifytime=?,ferrMsg='' WHERE fid=?",
							newStatus, new Date(), msgId);
		}
		// A null or empty set makes the update unconditional; one status adds "fstatus = ?", and
		// more than one adds an IN list, for example {C1, R1} adds AND fstatus IN (C1, R1).
		if (expectStatus != null && !expectStatus.isEmpty())
		{
			if (expectStatus.size() > 1)
			{
				sql.append(" AND ").appendIn("fstatus", expectStatus.toArray(new Object[0]));
			}
			else
			{
				sql.append(" AND ").append("fstatus = ?", expectStatus.toArray(new Object[0])[0]);
			}
		}
		int updateCount = DB.update(ConfigConstant.DB_ROUTE, sql);
		return updateCount > 0;

	}

	public static boolean updateSubInstanceId(long msgId, long subInstanceId)
	{
		SqlBuilder sql = new SqlBuilder()
				.append("UPDATE t_kem_queue set fsubinstanceid=? WHERE fid=?",
						subInstanceId, msgId);
		// Returns false when no row has that id.
		int updateCount = DB.update(ConfigConstant.DB_ROUTE, sql);
		return updateCount > 0;
	}

}
