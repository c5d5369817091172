/*
 * Groups false-positive data for one resource id: data class resources split into self-approved
 * and pending-approval lists, an action type, two modification flags and the rule's details. It is
 * bound to JSON wrapped under "ruleDetail". Both lists start null rather than empty, so callers
 * must check them before iterating.
 */
package com.me.smp.dlp.api.v1.model;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.me.smp.dlp.api.v1.model.helpermodel.DataClassResourceBean;
import com.me.smp.dlp.api.v1.model.helpermodel.FalsePositiveRuleInfoBean;

import java.util.List;

@JsonTypeName("ruleDetail")
@JsonTypeInfo(include = JsonTypeInfo.As.WRAPPER_OBJECT, use = JsonTypeInfo.Id.NAME)
public class DataClassFPBean {
    private Long resourceID;
    private List<DataClassResourceBean> selfApproved;
    private List<DataClassResourceBean> pendingApproval;
    private Long actionType;
    /**
     * The primitive flags default to false and cannot hold null. Because the accessors are
     * isOccurrenceModified and setOccurrenceModified, Jackson names the JSON properties
     * occurrenceModified and subRuleModified, without the is prefix.
     */
    private boolean isOccurrenceModified;
    private boolean isSubRuleModified;
    private FalsePositiveRuleInfoBean ruleInfo;

    public Long getResourceID() {
        return resourceID;
    }

    public void setResourceID(Long resourceID) {
        this.resourceID = resourceID;
    }

    public List<DataClassResourceBean> getSelfApproved() {
        return selfApproved;
    }

    public void setSelfApproved(List<DataClassResourceBean> selfApproved) {
        this.selfApproved = selfApproved;
    }

    public List<DataClassResourceBean> getPendingApproval() {
        return pendingApproval;
    }

    public void setPendingApproval(List<DataClassResourceBean> pendingApproval) {
        this.pendingApproval = pendingApproval;
    }

    public Long getActionType() {
        return actionType;
    }

    public void setActionType(Long actionType) {
        this.actionType = actionType;
    }

    public boolean isOccurrenceModified() {
        return isOccurrenceModified;
    }

    public void setOccurrenceModified(boolean occurrenceModified) {
        isOccurrenceModified = occurrenceModified;
    }

    public boolean isSubRuleModified() {
        return isSubRuleModified;
    }

    public void setSubRuleModified(boolean subRuleModified) {
        isSubRuleModified = subRuleModified;
    }

    public FalsePositiveRuleInfoBean getRuleInfo() {
        return ruleInfo;
    }

    public void setRuleInfo(FalsePositiveRuleInfoBean ruleInfo) {
        this.ruleInfo = ruleInfo;
    }
}
