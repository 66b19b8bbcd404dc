/*
 * Serializable, JSON-bindable carrier for one scheduled firing of a subscription: the subscription
 * ids and number, its cron expression, the time the firing was scheduled for, a publish flag and
 * an optional SubscribeInfo. Jackson builds instances through the annotated constructor, which
 * enforces the required fields. The no-arg constructor and setters allow construction without
 * those checks and later mutation.
 */
package kd.isc.kem.core.event;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Date;

import kd.isc.kem.common.util.KemAssert;
import kd.isc.kem.core.subscribe.model.SubscribeInfo;

public class CronEvent implements Serializable {

    private static final long serialVersionUID = 1269751135023L;

    private long subId;

    private long srcSubId;

    private String subNumber;

    private String cronExpress;

    private Date scheduleTime;

    private boolean isPub;

    private SubscribeInfo subInfo;

    public CronEvent() {}

    @JsonCreator
    public CronEvent(
            @JsonProperty("subId")
                    long subId,
            @JsonProperty("srcSubId")
                    long srcSubId,
            @JsonProperty("subNumber")
                    String subNumber,
            @JsonProperty("cronExpress")
                    String cronExpress,
            @JsonProperty("scheduleTime")
                    Date scheduleTime,
            @JsonProperty("isPub")
                    boolean isPub,
            @JsonProperty("subInfo")
                    SubscribeInfo subInfo) {

        // subId must be positive, so 0 is rejected even though the message speaks of null. The
        // other three checks reject null references only, so an empty subNumber or cronExpress
        // passes.
        KemAssert.isTrue(subId > 0L, "subId must not be null");
        KemAssert.notNull(subNumber, "subNumber must not be null");
        KemAssert.notNull(cronExpress, "cronExpress must not be null");
        KemAssert.notNull(scheduleTime, "scheduleTime must not be null");

        this.subId = subId;
        this.srcSubId = srcSubId;
        this.cronExpress = cronExpress;
        this.isPub = isPub;
        this.subNumber = subNumber;
        this.scheduleTime = scheduleTime;
        this.subInfo = subInfo;
    }

    /**
     * subInfo is left out of the text form, so logging an event does not print the subscription
     * object.
     */
    @Override
    public String toString() {
        return "CronEvent{" +
                "subId=" + subId +
                ", srcSubId=" + srcSubId +
                ", subNumber=" + subNumber +
                ", isPub=" + isPub +
                ", scheduleTime=" + scheduleTime +
                ", cronExpress='" + cronExpress + '\'' +
                '}';
    }

    public long getSubId() {
        return subId;
    }

    public void setSubId(long subId) {
        this.subId = subId;
    }

    public long getSrcSubId() {
        return srcSubId;
    }

    public void setSrcSubId(long srcSubId) {
        this.srcSubId = srcSubId;
    }

    public String getSubNumber() {
        return subNumber;
    }

    public void setSubNumber(String subNumber) {
        this.subNumber = subNumber;
    }

    public String getCronExpress() {
        return cronExpress;
    }

    public void setCronExpress(String cronExpress) {
        this.cronExpress = cronExpress;
    }

    public boolean isPub() {
        return isPub;
    }

    public void setPub(boolean pub) {
        isPub = pub;
    }

    public Date getScheduleTime() {
        return scheduleTime;
    }

    public void setScheduleTime(Date scheduleTime) {
        this.scheduleTime = scheduleTime;
    }

    public SubscribeInfo getSubInfo() {
        return subInfo;
    }

    public void setSubInfo(SubscribeInfo subInfo) {
        this.subInfo = subInfo;
    }

}
