/*
 * Integer codes for statistic period types, held as public int constants; the private constructor
 * keeps the class from being instantiated.
 */
package kd.isc.kem.core.statdata;

/**
 * 统计周期类型
 */
public class KemStatType {


    /**
     * 按分钟统计
     */
    public static final int MINUTE = 0;
    /**
     * 按小时统计
     */
    public static final int HOUR = 1;
    /**
     * 按天统计
     */
    public static final int DAY = 2;


    /**
     * 24小时滑动统计（按天处理）
     */
    public static final int SUM_DAY = 7;

    /**
     * 当前区间概要
     */
    public static final int SUMMARY = 9;


    /**
     * 离线统计
     */
    public static final int LOG = 10;
    public static final int BILL = 11;


    public static final int LAST_SUCCESS_TAG = 99; // 记录最后一次处理状态



    private KemStatType() {
    }
}
