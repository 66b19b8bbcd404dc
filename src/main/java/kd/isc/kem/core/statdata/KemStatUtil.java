/*
 * Static helpers for the statistics service: the end of the current day, the account list, the two
 * enable switches and building a request context for an account.
 */
package kd.isc.kem.core.statdata;

import java.sql.Timestamp;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import kd.bos.context.RequestContext;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.kem.common.util.ConfigHelper;

/**
 * 工具类
 */
public class KemStatUtil {

    private static final Log log = LogFactory.getLog(KemStatUtil.class);

    /**
     * 获取当天最后一毫秒的时间
     */
    public static java.util.Date endOfTodayDate() {
        long current = System.currentTimeMillis();
        // Shifts now by the default zone's raw offset, which leaves out daylight saving, floors it
        // to a day and shifts back. For example, at UTC+8 dayStart is 00:00 local on the local
        // date, and dayEnd adds 86,399,999 ms to reach 23:59:59.999.
        long offset = TimeZone.getDefault().getRawOffset();
        long dayStart = (current + offset)/(1000 * 3600 * 24)*(1000 * 3600 * 24) - offset;
        long dayEnd = dayStart + 24 * 60 * 60 * 1000 - 1;
        return new Timestamp(dayEnd);
    }


    /**
     * 获取当前环境下所有的数据中心
     */
    public static List<Account> getAllAccountsOfCurrentEnv() {
        return AccountUtils.getAllAccountsOfCurrentEnv();
    }

    /**
     * 开启事件统计
     */
    public static boolean getMCKemStatEnable() {
        // Read from the JVM system property on each call. When the property is absent collection
        // is on, and any value other than true, in any letter case, turns it off.
        return "true".equalsIgnoreCase(System.getProperty("kem.stat.enable", "true"));
    }

    /**
     * 收集统计的策略
     */
    public static boolean getKemStatEnableParameter() {
        try {
            /**
             * 获取系统参数
             */
            String enabledStr = ConfigHelper.getSystemParam("kem_stat", "true");
            // Unlike the JVM switch this comparison is case sensitive, so only the exact string
            // true enables writing for the account.
            return "true".equals(enabledStr);
        } catch (Exception ex) {

            String accountId = "";
            String tenantId = "";
            // Any failure reading the parameter turns writing off for this call. It is logged with
            // the current account and tenant, or empty strings when no context exists.
            String errorMsg = ex.getMessage();
            RequestContext rc = RequestContext.get();
            if (rc != null) {
                accountId = rc.getAccountId();
                tenantId = rc.getTenantId();
            }
            log.warn(String.format("KemApiStatData-An error occurred while getting KemStatEnableParameter[%s]: tenantId:%s, accountId:%s, errorMsg:%s", "kem_stat", tenantId, accountId, errorMsg));
            return false;
        }
    }

    public static RequestContext createRequestContext(String accountId, String tenantId) {
        // Sets only the account and tenant ids on the created context; KemStatService ignores the
        // returned value.
        RequestContext context = RequestContext.create();
        context.setAccountId(accountId);
        context.setTenantId(tenantId);
        return context;
    }

}
