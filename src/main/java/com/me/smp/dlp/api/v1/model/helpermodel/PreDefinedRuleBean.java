/*
 * Holds a rule id together with an occurrence count, both boxed and null until set.
 */
package com.me.smp.dlp.api.v1.model.helpermodel;

public class PreDefinedRuleBean {

    private  Long       dataRuleId;
    /**
     * No default applies, so a null set here is returned unchanged.
     */
    private  Long       noOfOccurrence;

    public Long getDataRuleId() {
        return dataRuleId;
    }

    public void setDataRuleId(Long dataRuleId) {
        this.dataRuleId = dataRuleId;
    }

    public Long getNoOfOccurrence() {
        return noOfOccurrence;
    }

    public void setNoOfOccurrence(Long noOfOccurrence) {
        this.noOfOccurrence = noOfOccurrence;
    }
}
