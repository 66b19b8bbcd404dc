/*
 * Carries one trigger event's details between the publishing code and KemEventTriggerLogHelper,
 * which fills the status and count fields and writes the record. It is a mutable holder with no
 * validation; setEx is the one setter that derives its value.
 */
package kd.isc.kem.core.log;

import java.util.List;
import java.util.Map;

import kd.isc.kem.common.constants.Constants;
import kd.isc.kem.common.constants.EventType;
import kd.isc.kem.common.exception.ExceptionUtil;
import kd.isc.kem.core.event.EventPubInfo;

public class TriggerLogModel {

    /**
     * Stored as the record's group.
     */
    private Long linkId;

    private Long dataSourceId;

    private Long eventId;

    private Long subId;

    /**
     * Stored by name in the record; a null status makes the write in triggerLog fail.
     */
    private Constants.Meta.KemTriggerLog.Status status;

    private Map<String, Object> data;

    /**
     * ENTITY events are counted in statistics but not written; other types store their code in
     * eventtype.
     */
    private EventType eventType;

    /**
     * Extra values stored as JSON; its "canretry" key sets the record's retry flag.
     */
    private Map<String, Object> ext;

    /**
     * Kept to 50 characters in the record.
     */
    private String messageId;

    /**
     * The three add counts are deltas for KemStatService, applied only when triggerLogId is null
     * or not positive.
     */
    private int addTriggerCount;

    private int addSucTriggerCount;

    private int addFailTriggerCount;

    /**
     * Null or not positive means a new record; a positive id makes triggerLog update that record,
     * or create a new one if it cannot be loaded.
     */
    private Long triggerLogId;

    private String requestId;

    /**
     * Publish results read by log(): no entries gives status I, any success gives S, otherwise F.
     */
    private List<EventPubInfo> infoList;

    /**
     * The record keeps 200 characters of this text in error and the full text in error_tag.
     */
    private String errorMsg;


    public Long getLinkId() {
        return linkId;
    }

    public void setLinkId(Long linkId) {
        this.linkId = linkId;
    }

    public Long getDataSourceId() {
        return dataSourceId;
    }

    public void setDataSourceId(Long dataSourceId) {
        this.dataSourceId = dataSourceId;
    }

    public Long getEventId() {
        return eventId;
    }

    public void setEventId(Long eventId) {
        this.eventId = eventId;
    }

    public Long getSubId() {
        return subId;
    }

    public void setSubId(Long subId) {
        this.subId = subId;
    }

    public Constants.Meta.KemTriggerLog.Status getStatus() {
        return status;
    }

    public void setStatus(Constants.Meta.KemTriggerLog.Status status) {
        this.status = status;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public void setData(Map<String, Object> data) {
        this.data = data;
    }

    public EventType getEventType() {
        return eventType;
    }

    public void setEventType(EventType eventType) {
        this.eventType = eventType;
    }

    public Map<String, Object> getExt() {
        return ext;
    }

    public void setExt(Map<String, Object> ext) {
        this.ext = ext;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public int getAddTriggerCount() {
        return addTriggerCount;
    }

    public void setAddTriggerCount(int addTriggerCount) {
        this.addTriggerCount = addTriggerCount;
    }

    public int getAddSucTriggerCount() {
        return addSucTriggerCount;
    }

    public void setAddSucTriggerCount(int addSucTriggerCount) {
        this.addSucTriggerCount = addSucTriggerCount;
    }

    public int getAddFailTriggerCount() {
        return addFailTriggerCount;
    }

    public void setAddFailTriggerCount(int addFailTriggerCount) {
        this.addFailTriggerCount = addFailTriggerCount;
    }

    public Long getTriggerLogId() {
        return triggerLogId;
    }

    public void setTriggerLogId(Long triggerLogId) {
        this.triggerLogId = triggerLogId;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public List<EventPubInfo> getInfoList() {
        return infoList;
    }

    public void setInfoList(List<EventPubInfo> infoList) {
        this.infoList = infoList;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    /**
     * Replaces errorMsg with the message ExceptionUtil extracts from the throwable.
     */
    public void setEx(Throwable ex) {
        this.errorMsg = ExceptionUtil.getMessage(ex);
    }

}
