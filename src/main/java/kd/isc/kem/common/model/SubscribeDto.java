/*
 * A mutable request carrying four fields set one by one; nothing is checked or defaulted here, so
 * any field may still be null when read.
 */
package kd.isc.kem.common.model;

import kd.isc.kem.common.constants.Retry;

/**
 * A subscription request from a PBC flow: the flow definition, the event, the data source and the
 * retry policy.
 */
public class SubscribeDto {

    private String pbcFlowDefineId;
    private String eventNumber;
    private String dataSourceNumber;
    /**
     * Null until set; toString then prints retry=null.
     */
    private Retry retry;

    public String getPbcFlowDefineId() {
        return pbcFlowDefineId;
    }

    public void setPbcFlowDefineId(String pbcFlowDefineId) {
        this.pbcFlowDefineId = pbcFlowDefineId;
    }

    public String getEventNumber() {
        return eventNumber;
    }

    public void setEventNumber(String eventNumber) {
        this.eventNumber = eventNumber;
    }

    public String getDataSourceNumber() {
        return dataSourceNumber;
    }

    public void setDataSourceNumber(String dataSourceNumber) {
        this.dataSourceNumber = dataSourceNumber;
    }

    public Retry getRetry() {
        return retry;
    }

    public void setRetry(Retry retry) {
        this.retry = retry;
    }

    @Override
    public String toString() {
        // The three text fields are quoted and retry is printed by constant name, e.g.
        // retry=RETRIES_3.
        return "SubscribeDto{pbcFlowDefineId='" + pbcFlowDefineId + "', eventNumber='" + eventNumber
                + "', dataSourceNumber='" + dataSourceNumber + "', retry=" + retry + '}';
    }
}
