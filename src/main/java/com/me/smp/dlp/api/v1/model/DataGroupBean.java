/*
 * Describes a data group: its name and description, creation and last-modified time, user name and
 * user id, a label id, a customer id, and two rule lists. One list holds predefined rules with
 * occurrence counts, the other custom rule summaries. It is bound to JSON wrapped under
 * "dataGroupDetail". fetchPredefinedRulesMap turns the predefined list into a map of rule id to
 * occurrence count.
 */
package com.me.smp.dlp.api.v1.model;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.me.smp.dlp.api.v1.model.helpermodel.PreDefinedRuleBean;

import java.util.ArrayList;
import java.util.HashMap;

@JsonTypeName("dataGroupDetail")
@JsonTypeInfo(include = JsonTypeInfo.As.WRAPPER_OBJECT, use = JsonTypeInfo.Id.NAME)

public class DataGroupBean {
    /**
     * The scalars are primitive longs, so absent values read as 0 rather than null, while both
     * lists start null.
     */
    private long dataGroupId;
    private String dataGroupName;
    private String dataGroupDescription;
    private long creationTime;
    private String createdUser;
    private long createdUserId;
    private long labelId;
    private long lastModifiedTime;
    private String lastModifiedUser;
    private long lastModifiedUserId;
    private long customerId;
    private ArrayList<PreDefinedRuleBean> dataRuleDetails;
    /**
     * These custom rule summaries are never read by fetchPredefinedRulesMap.
     */
    private ArrayList<CustomRuleSummaryBean> dataRuleSummaryBeanList;

    /**
     * dataRuleDetails must be set first, since a null list throws NullPointerException at the
     * loop. A later rule with the same id overwrites the earlier count: ids [5, 5] with counts [2,
     * 3] give {5=3}. An empty list gives an empty map.
     */
    public HashMap<Long, Long> fetchPredefinedRulesMap()
    {
        HashMap<Long, Long> propertyMap = new HashMap<>();
        for(PreDefinedRuleBean preDefinedRuleBean: this.dataRuleDetails){
            // If the rule bean yields a null id or count, HashMap stores it rather than rejecting
            // it.
            propertyMap.put(preDefinedRuleBean.getDataRuleId(),preDefinedRuleBean.getNoOfOccurrence());
        }

        return propertyMap;
    }

    public long getDataGroupId() {
        return dataGroupId;
    }

    public void setDataGroupId(long dataGroupId) {
        this.dataGroupId = dataGroupId;
    }

    public String getDataGroupName() {
        return dataGroupName;
    }

    public void setDataGroupName(String dataGroupName) {
        this.dataGroupName = dataGroupName;
    }

    public String getDataGroupDescription() {
        return dataGroupDescription;
    }

    public void setDataGroupDescription(String dataGroupDescription) {
        this.dataGroupDescription = dataGroupDescription;
    }

    public long getCreationTime() {
        return creationTime;
    }

    public void setCreationTime(long creationTime) {
        this.creationTime = creationTime;
    }

    public String getCreatedUser() {
        return createdUser;
    }

    public void setCreatedUser(String createdUser) {
        this.createdUser = createdUser;
    }

    public long getCreatedUserId() {
        return createdUserId;
    }

    public void setCreatedUserId(long createdUserId) {
        this.createdUserId = createdUserId;
    }

    public long getLabelId() {
        return labelId;
    }

    public void setLabelId(long labelId) {
        this.labelId = labelId;
    }

    public long getLastModifiedTime() {
        return lastModifiedTime;
    }

    public void setLastModifiedTime(long lastModifiedTime) {
        this.lastModifiedTime = lastModifiedTime;
    }

    public String getLastModifiedUser() {
        return lastModifiedUser;
    }

    public void setLastModifiedUser(String lastModifiedUser) {
        this.lastModifiedUser = lastModifiedUser;
    }

    public long getLastModifiedUserId() {
        return lastModifiedUserId;
    }

    public void setLastModifiedUserId(long lastModifiedUserId) {
        this.lastModifiedUserId = lastModifiedUserId;
    }

    public long getCustomerId() {
        return customerId;
    }

    public void setCustomerId(long customerId) {
        this.customerId = customerId;
    }

    public ArrayList<PreDefinedRuleBean> getDataRuleDetails() {
        return dataRuleDetails;
    }

    public void setDataRuleDetails(ArrayList<PreDefinedRuleBean> dataRuleDetails) {
        this.dataRuleDetails = dataRuleDetails;
    }

    public ArrayList<CustomRuleSummaryBean> getDataRuleSummaryBeanList() {
        return dataRuleSummaryBeanList;
    }

    public void setDataRuleSummaryBeanList(ArrayList<CustomRuleSummaryBean> dataRuleSummaryBeanList) {
        this.dataRuleSummaryBeanList = dataRuleSummaryBeanList;
    }

}
