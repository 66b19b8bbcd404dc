/*
 * Holds in-memory event-trigger statistics: three thread-safe running totals and a concurrent map
 * of KemStatData per data source, event and subscription. Callers raise the totals through the
 * addAndGet methods and fetch or lazily create per-key data with getKemStatData.
 */
package kd.isc.kem.core.statdata;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import kd.isc.kem.common.constants.EventType;

public class KemStat {

    /**
     * 触发总数
     */
    private final AtomicInteger triggerCount = new AtomicInteger(0);

    /**
     * 触发成功总数
     */
    private final AtomicInteger successTriggerCount = new AtomicInteger(0);

    /**
     * 触发失败总数
     */
    private final AtomicInteger failTriggerCount = new AtomicInteger(0);

    /**
     * Keyed as "dataSourceId-eventId-subId", e.g. "1-2-3"; the event type is not part of the key,
     * so the first creator's type is the one kept.
     */
    private final Map<String, KemStatData> statDataMap = new ConcurrentHashMap<>(16);

    public int addAndGetTriggerCount(int addTriggerCount) {
        return triggerCount.addAndGet(addTriggerCount);
    }

    public int addAndGetSuccessTriggerCount(int addTriggerCount) {
        return successTriggerCount.addAndGet(addTriggerCount);
    }

    public int addAndGetFailTriggerCount(int addTriggerCount) {
        return failTriggerCount.addAndGet(addTriggerCount);
    }

    public int getTriggerCount() {
        return triggerCount.get();
    }

    public int getSuccessTriggerCount() {
        return successTriggerCount.get();
    }

    public int getFailTriggerCount() {
        return failTriggerCount.get();
    }

    public KemStatData getKemStatData(long dataSourceId, long eventId, long subId, EventType eventType) {
        String key = getStatDataKey(dataSourceId, eventId, subId);

        // A plain get serves existing keys cheaply; computeIfAbsent makes concurrent first callers
        // for a new key share one instance.
        KemStatData statData = statDataMap.get(key);
        if (statData == null) {
            statData = statDataMap.computeIfAbsent(key, k -> new KemStatData(dataSourceId, eventId, subId, eventType));
        }
        return statData;
    }

    /**
     * Returns the live map itself, so changes made by callers affect this object.
     */
    public Map<String, KemStatData> getStatDataMap() {
        return statDataMap;
    }

    private String getStatDataKey(long dataSourceId, long eventId, long subId) {
        return dataSourceId + "-" + eventId + "-" + subId;
    }
}
