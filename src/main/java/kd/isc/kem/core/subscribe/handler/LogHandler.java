/*
 * Writes and updates the run-log records of subscription instances and their per-node logs.
 * initLog saves one kem_log_bill row keyed by the subscription instance id. recordNodeLog saves
 * one kem_nodelog_bill row per node execution under that same id, and when a non-target node fails
 * it calls updateLog, which adds status statistics and rewrites the status column with direct SQL.
 * Every public write method catches all Throwables and only logs them, so logging failures do not
 * reach the caller. getMaxLogSize supplies the length limit that getLogString applies to stored
 * texts.
 */
package kd.isc.kem.core.subscribe.handler;

import java.util.Date;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.id.ID;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithDistinctable;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.NetAddressUtils;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.kem.common.constants.Constants;
import kd.isc.kem.common.constants.LogStatus;
import kd.isc.kem.common.constants.NodeLogStatus;
import kd.isc.kem.common.util.ConfigHelper;
import kd.isc.kem.common.util.JacksonUtil;
import kd.isc.kem.common.util.KemAssert;
import kd.isc.kem.common.util.LogUtil;
import kd.isc.kem.core.event.Event;
import kd.isc.kem.core.statdata.KemStatService;
import kd.isc.kem.core.subscribe.definition.NodeType;
import kd.isc.kem.core.subscribe.model.NodeLogModel;
import kd.isc.kem.core.subscribe.model.SubscribeInfo;

public class LogHandler {

	private static final Log LOG = LogFactory.getLog(LogHandler.class);

	public static final String T_KEM_LOG_STATUS = " t_kem_log_status ";

	public static long initLog(SubscribeInfo info, LogStatus logStatus, Throwable e) {
		// Uses the subscription instance id as the message id.
		return initLog(info.getSubInstanceId(), info, logStatus, e);
	}

	/**
	 * Returns 0L whether or not the row is saved, so the result carries no id. The row's own id is
	 * info's subscription instance id, which updateLog and the node logs later use to find it.
	 */
	public static long initLog(long msgId, SubscribeInfo info, LogStatus logStatus, Throwable e) {

		LogUtil.info(LOG, "SubInstanceId = {}", info.getSubInstanceId());

		try {
			DynamicObject sub = BusinessDataServiceHelper.loadSingleFromCache(info.getSubId(), "kem_subscribe");
			// If the subscription is missing and the assertion fails, the catch block logs it and
			// no row is saved.
			KemAssert.notNull(sub, "subId：" + info.getSubId() + " not exist");

			DynamicObject log = BusinessDataServiceHelper.newDynamicObject("kem_log_bill");
			log.set("id", info.getSubInstanceId());
			log.set("cost", 0);
			log.set("status", logStatus.getCode());

			log.set("subid", info.getSubId());
			log.set("subnumber", info.getSubNumber());
			log.set("subname", sub.getString("name"));

			log.set("datasourceid", sub.getString("eventdatasourceid.id"));
			log.set("datasourcenumber", sub.getString("eventdatasourceid.name"));

			log.set("eventid", info.getEvent().getEventId());
			log.set("eventnumber", info.getEvent().getEventNumber());

			log.set("sub_version", sub.getInt("version"));
			if (Event.isCronEvent(info.getEvent())) { // Cron事件名称冗余 cronExpress的值
				log.set("eventname", info.getEvent().getData().getString("cronExpress"));
			} else {
				// For other events the name comes from the cached event definition; if that is not
				// found, eventname stays unset.
				DynamicObject event = BusinessDataServiceHelper.loadSingleFromCache(info.getEvent().getEventId(), "kem_event");
				if (event != null) {
					log.set("eventname", event.getString("name"));
				}
			}

			log.set("msgid", msgId);
			log.set("srcsubtype", sub.get("srcsubtype"));

			// Joins the actionname of each target_entry row with commas, so two targets give "a,b"
			// and no rows give an empty string.
			log.set("actionname", sub.getDynamicObjectCollection("target_entry").stream()
					.map(it -> it.getString("actionname")).collect(Collectors.joining(",")));

			log.set("username", RequestContext.get().getUserName());
			log.set("opdate", new Date());

			log.set("requestid", info.getRequestId());
			log.set("traceid", RequestContext.get().getTraceId());

			SaveServiceHelper.save(new DynamicObject[] { log });
			
			return 0L;
		} catch (Throwable ex) {
			LOG.error("KEM_LOG:: SubInstanceId = " + info.getSubInstanceId(), ex);
			return 0L;
		}
	}

	/**
	 * Records statistics first, then sets t_kem_log.fstatus to the status code, as a string, on
	 * the row whose flogid is subInstanceId. Any failure is only logged, and the result is 0 in
	 * every case.
	 */
	public static int updateLog(SubscribeInfo info, long subInstanceId, LogStatus logStatus, boolean isRetry) {
		LogUtil.info(LOG, "Kem.updateLog: SubInstanceId = {}, logStatus={}, isRetry={}", subInstanceId, logStatus, isRetry);

		try {
			subInstStatusCount(info, subInstanceId, null, logStatus, isRetry);
			
			String sql = "update t_kem_log set fstatus = ? where flogid = ?";
			DB.execute(Constants.KemDBRoute.DB_ISCB_ROUTE, sql,
					new Object[] { String.valueOf(logStatus.getCode()), subInstanceId });

		} catch (Throwable e) {

			LOG.error("KEM_LOG:: SubInstanceId = " + subInstanceId + ", logStatus=" + logStatus, e);
		}
		return 0;
	}

	/**
	 * Counts an instance outcome once: retries are skipped so a retried instance is not added
	 * again. srcStatus is used only in the error message. For Partial_Success the stats call gets
	 * instCnt 1 and partSucCnt 1, with the other counters 0; a status outside the four cases adds
	 * only the instance count.
	 */
	private static void subInstStatusCount(SubscribeInfo info, long subInstanceId, Integer srcStatus,
			LogStatus currStatus, boolean isRetry) {
		try {
			if (!isRetry) {
				int instCnt = 1;
				int sucCnt = 0, partSucCnt = 0, ignoreCnt = 0, failCnt = 0;

				switch (currStatus) {
				case Success:
					sucCnt++;
					break;
				case Partial_Success:
					partSucCnt++;
					break;
				case Ignore:
					ignoreCnt++;
					break;
				case Fail:
					failCnt++;
					break;
				}
				
				KemStatService.getInstance().subInstStatusCount(info, instCnt, sucCnt, partSucCnt, ignoreCnt, failCnt);
			}
		} catch (Throwable e) {
			LOG.error("KEM.subInstStatusCount.stat, subInstanceId:{}, {} -> {} status stats error.", subInstanceId,
					srcStatus, currStatus);
		}
	}

	public static void recordNodeLog(SubscribeInfo info, NodeLogModel model, boolean isRetry) {
		try {
			// Read once so the output and the exception text share the same limit.
			int maxLogSize = getMaxLogSize();

			DynamicObject nodeLog = BusinessDataServiceHelper.newDynamicObject("kem_nodelog_bill");
			nodeLog.set("id", ID.genLongId());

			nodeLog.set("logid", model.getSubInstanceId()); // 日志ID为订阅日志id
			nodeLog.set("nodetype", String.valueOf(model.getNodeType().getCode()));
			nodeLog.set("cost", model.getCost());
			nodeLog.set("status", model.getNodeLogStatus().getCode());
			// Only a KDException that has an error code yields a value, and that code is cut to 40
			// characters.
			nodeLog.set("errorcode", StringUtil.trim(getErrorCode(model.getException()), 40));

			nodeLog.set("nodeid", model.getNodeId());
			nodeLog.set("requestid", info.getRequestId());
			nodeLog.set("traceid", RequestContext.get().getTraceId());

			// Input is stored only when the model asks for it; otherwise an empty string is
			// stored.
			String inputJson = model.isRecordInput() ? getJson(model.getInput()) : "";
			nodeLog.set("input_tag", inputJson);

			String json = getJson(model.getOutput());
			// Source node output is kept in full; the output of every other node type is cut to
			// maxLogSize.
			nodeLog.set("output_tag", model.getNodeType() == NodeType.SOURCE ? json : getLogString(json, maxLogSize));

			String exMsg = getExMsg(model.getException());
			
			// 目标节点要用该节点的消息id
			long msgId = model.getNodeType() == NodeType.TARGET ? model.getTargetMsgId() : model.getSubInstanceId();
			// Prefixes the trimmed exception text with the instance, trace and message ids so a
			// stored entry can be matched to runtime logs; with no exception, only this header
			// remains.
			String errMsg = "InstanceId：" + Instance.getInstanceId() + "\r\n"
					+ "TraceId：" + RequestContext.get().getTraceId() + "\r\n"
					+ "msgId：" + msgId + "\r\n\r\n"
					+ getLogString(exMsg, maxLogSize);
			nodeLog.set("message_tag", errMsg);
			nodeLog.set("message",
					model.getException() != null ? StringUtil.trim(StringUtil.getMessage(model.getException()), 200)
							: null);

			// Prefers the request's login IP and falls back to the local address; if a lookup
			// throws, the error is logged and hostIp keeps whatever was found so far, possibly
			// null.
			String hostIp = null;
			try {
				hostIp = RequestContext.get().getLoginIP();
				if(StringUtil.isEmpty(hostIp)) {
					hostIp = NetAddressUtils.getLocalIpAddress();
				}
				
			} catch (Throwable e) {
				LOG.error("KEM_LOG:", e);
			}
			nodeLog.set("hostip", StringUtil.trim(hostIp, 40));

			String uName = StringUtil.trim(RequestContext.get().getUserName(), 50);
			if (isRetry && StringUtil.isEmpty(uName)) {
				// 未登录查看日志时，提示为当前为自动重试
				uName = ResManager.loadKDString("自动重试", "LogHandle_0", "isc-kem-core");
			}			
			nodeLog.set("username", uName);
			nodeLog.set("opdesc", StringUtil.trim(model.getActionName(), 200));
			nodeLog.set("actiontypeid", model.getActionTypeId());
			nodeLog.set("opdate", new Date());
			nodeLog.set("retrytype", model.isAutoRetry() ? 0 : 1); // 0-自动重试，1-手动重试

			// Target nodes can run several times per instance, so each new row gets the highest
			// existing retryseq for this log and node plus 1. With no earlier rows MAX is NULL,
			// getInt reads it as 0, and the first row gets 1. Other node types always get 1.
			if (NodeType.TARGET == model.getNodeType()) {
				String sql = "select max(fretryseq) from t_kem_nodelog where flogid = ? and fnodeid = ?";
				int max = DB.query(Constants.KemDBRoute.DB_ISCB_ROUTE, sql,
						new Object[] { model.getSubInstanceId(), model.getNodeId() }, rs -> {
					if (rs.next()) {
						return rs.getInt(1);
					}
					return 0;
				});
				nodeLog.set("retryseq", max + 1);
				SaveServiceHelper.save(new DynamicObject[] { nodeLog });

			} else {
				nodeLog.set("retryseq", 1);
				SaveServiceHelper.save(new DynamicObject[] { nodeLog });

			}

			// Failed target nodes do not change the instance status here; any other failed node
			// marks the whole instance failed and counts it in the statistics.
			if (NodeLogStatus.Fail == model.getNodeLogStatus() && NodeType.TARGET != model.getNodeType()) { // 源节点失败，日志节点为失败
				updateLog(info, model.getSubInstanceId(), LogStatus.Fail, isRetry);
			}

		} catch (Throwable ex) {
			LOG.error("KEM_LOG:", ex);
		}
	}

	/**
	 * Returns "" for null; if rendering the throwable itself throws, the message of that second
	 * error is returned instead.
	 */
	public static String getExMsg(Throwable e) {
		if (e == null)
			return "";
		try {
			return StringUtil.toString(e);
		} catch (Throwable ex) {
			return StringUtil.getMessage(ex);
		}
	}

	/**
	 * Strings that already parse as JSON pass through unchanged, so they are not quoted again.
	 * Other values are serialized, a null result becomes "", and a serialization failure falls
	 * back to toString.
	 */
	private static String getJson(Object obj) {
		if (obj instanceof String && JacksonUtil.isJson((String) obj)) {
			return (String) obj;
		}

		try {
			String result = JacksonUtil.writeValueAsString(obj);
			return result == null ? "" : result;

		} catch (Throwable e) {
			return obj.toString();
		}
	}

	private static String getErrorCode(Throwable exception) {
		if (exception == null)
			return null;
		if (exception instanceof KDException) {
			ErrorCode errorCode = ((KDException) exception).getErrorCode();
			return errorCode == null ? null : errorCode.getCode();
		}
		return null;
	}

	/**
	 * Counts node logs of this instance that are successful target nodes, counting by nodeid with
	 * distinct, so a target that succeeded in several retries is counted once.
	 */
	public static int getSuccessTargetNodeCount(long subInstanceId) {
		QFilter filter = new QFilter("logid", "=", subInstanceId)
				.and(new QFilter("nodetype", "=", String.valueOf(NodeType.TARGET.getCode()))
						.and(new QFilter("status", "=", String.valueOf(NodeLogStatus.Success.getCode()))));

		return ORM.create().count("LogHandler.getSuccessTargetNodeCount", "kem_nodelog_bill", "nodeid",
				filter.toArray(), WithDistinctable.get());
	}

	/**
	 * A limit of 0 drops the text entirely. Limits up to 3 are raised by 3 to leave room for the
	 * "..." marker, so 2 becomes 5.
	 */
	private static String getLogString(String str, int maxLogSize) {
		if (maxLogSize == 0) {
			return "";
		}
		if (maxLogSize <= 3) {
			maxLogSize += 3; // "..."
		}
		return StringUtil.trim(str, maxLogSize);
	}

	/**
	 * Reads system parameter kem_log_maxlength with 2000 as the default; a non-numeric value is
	 * logged and 2000 is used.
	 */
	public static int getMaxLogSize() {
		try {
			String str = ConfigHelper.getSystemParam("kem_log_maxlength", String.valueOf(2000));
			return Integer.parseInt(str);
		} catch (Throwable e) {
			LOG.error("KEM_LOG:getMaxLogSize", e);
		}

		return 2000;
	}
}
