/*
 * Shared settings for statistics aggregation: property keys, a recompute window and a retention
 * period in days, run intervals, and a server clock allowance in seconds.
 */
package kd.isc.kem.core.statdata;

public interface KemStatConstant {

    String MC_KEM_AGGR_APPID = "kem.aggr.appid";
    String MC_KEM_STAT_ENABLE = "kem.stat.enable";

    /**
     * 最长支持重新计算7天的数据
     */
    int MaxReCalcDays = 7;

    /**
     * 数据保留时长，按天聚合默认保留365天
     */
    int AggrDataKeepDays = 365;

    /**
     * 聚合执行间隔时间(s)
     */
    int AggrInterval = 310;

    /**
     *  保存到数据库时间间隔
     */
    int CollectToDbInterval = 305;

    /**
     * 服务器最大时间差(s)，聚合以当前时间前10分钟为基准
     */
    int MaxServerTimeDiff = 10 * 60;

    String KEM_STAT = "kem_stat";
}
