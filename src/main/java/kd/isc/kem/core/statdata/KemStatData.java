/*
 * Holds the running counters for one data source, event and subscription combination: events
 * received, dequeued and triggered, and subscription instances run, fully or partly successful,
 * ignored or failed, plus their summed cost. The three ids and the event type are fixed at
 * construction. Every counter is an atomic value, so concurrent callers can add to the same
 * instance without locking. KemStatService adds deltas through the add methods and later reads the
 * getters to build one insert row per instance.
 */
package kd.isc.kem.core.statdata;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import kd.isc.kem.common.constants.EventType;

/**
 * 统计信息：单个事件、单个订阅
 *    统计事件接收数量、出队列数量
 *    统计事件触发订阅的执行数量
 *    统计订阅实例的执行结果
 */
public class KemStatData {

    private final long datasourceId;
    private final long eventId;
    private final EventType eventType;

    /**
     * Event-level counters. Each add method adds its argument as given, so a negative argument
     * lowers a count and a sum past Integer.MAX_VALUE wraps around.
     */
    private final AtomicInteger eventTriggerCount = new AtomicInteger(0);
    private final AtomicInteger eventInCount = new AtomicInteger(0);
    private final AtomicInteger eventOutCount = new AtomicInteger(0);

    private final long subId;
    /**
     * Subscription-instance result counters, fed from the service's subInstStatusCount deltas.
     */
    private final AtomicInteger subInstCount = new AtomicInteger(0);
    private final AtomicInteger subInstSucCount = new AtomicInteger(0);
    private final AtomicInteger subInstPartSucCount = new AtomicInteger(0);
    private final AtomicInteger subInstIgnoreCount = new AtomicInteger(0);
    private final AtomicInteger subInstFailCount = new AtomicInteger(0);
    /**
     * Kept as a long, unlike the counts, because it accumulates the per-instance cost values
     * passed to addSubInstTotalCost.
     */
    private final AtomicLong subInstTotalCost = new AtomicLong(0);



    public KemStatData(long datasourceId, long eventId, long subId, EventType eventType) {
        this.datasourceId = datasourceId;
        this.eventId = eventId;
        this.subId = subId;
        this.eventType = eventType;
    }

    /**
     * There is no reset method, so counts only grow for the life of the instance.
     */
    public void addEventInCount(int addEventInCount) {
        eventInCount.addAndGet(addEventInCount);
    }

    public void addEventOutCount(int addEventOutCount) {
        eventOutCount.addAndGet(addEventOutCount);
    }

    public void addEventTriggerCount(int addEventTriggerCount) {
        eventTriggerCount.addAndGet(addEventTriggerCount);
    }

    public void addSubInstCount(int addSubInstCount) {
        subInstCount.addAndGet(addSubInstCount);
    }

    public void addSubInstSucCount(int addSubInstSucCount) {
        subInstSucCount.addAndGet(addSubInstSucCount);
    }

    public void addSubInstPartSucCount(int addSubInstPartSucCount) {
        subInstPartSucCount.addAndGet(addSubInstPartSucCount);
    }

    public void addSubInstIgnoreCount(int addSubInstIgnoreCount) {
        subInstIgnoreCount.addAndGet(addSubInstIgnoreCount);
    }

    public void addSubInstFailCount(int addSubInstFailCount) {
        subInstFailCount.addAndGet(addSubInstFailCount);
    }

    public void addSubInstTotalCost(long addSubInstCost) {
        subInstTotalCost.addAndGet(addSubInstCost);
    }

    public long getDatasourceId() {
        return datasourceId;
    }

    public long getEventId() {
        return eventId;
    }

    public EventType getEventType() {
        return eventType;
    }

    public int getEventTriggerCount() {
        return eventTriggerCount.get();
    }

    public int getEventInCount() {
        return eventInCount.get();
    }

    public int getEventOutCount() {
        return eventOutCount.get();
    }

    public long getSubId() {
        return subId;
    }

    public int getSubInstCount() {
        return subInstCount.get();
    }

    public int getSubInstSucCount() {
        return subInstSucCount.get();
    }

    public int getSubInstPartSucCount() {
        return subInstPartSucCount.get();
    }

    public int getSubInstIgnoreCount() {
        return subInstIgnoreCount.get();
    }

    public int getSubInstFailCount() {
        return subInstFailCount.get();
    }

    public long getSubInstTotalCost() {
        return subInstTotalCost.get();
    }


}
