/*
 * Holds one data rule's summary for the API: its name, ids, type, description, occurrence count,
 * data group names, file extensions and up to three kinds of sub-rule detail. Jackson writes it
 * wrapped in an outer object keyed "dataRuleDetail" and expects the same wrapper when reading it
 * back. fetchMap gives a smaller view of four of those fields as a map.
 */
package com.me.smp.dlp.api.v1.model;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.me.smp.dlp.api.v1.model.helpermodel.FingerprintSubRuleBean;
import com.me.smp.dlp.api.v1.model.helpermodel.KeywordSubRuleBean;
import com.me.smp.dlp.api.v1.model.helpermodel.RegexSubRuleBean;

import java.util.HashMap;
import java.util.List;

/**
 * With WRAPPER_OBJECT and NAME, the JSON looks like {"dataRuleDetail": {...fields...}}, so input
 * without that outer key will not map onto this class.
 */
@JsonTypeName("dataRuleDetail")
@JsonTypeInfo(include = JsonTypeInfo.As.WRAPPER_OBJECT, use = JsonTypeInfo.Id.NAME)
public class DataRuleSummaryBean {
    
    /**
     * Primitive fields (id, type, customer id) read as 0 until set, while the boxed and object
     * fields below read as null.
     */
    private String dataRuleName;
    private long dataRuleId;
    private int dataRuleType;
    private long customerId;
    private String dataRuleDescription;
    /**
     * Boxed so that "no value" can be told apart from 0; fetchMap passes a null here straight into
     * its map.
     */
    private Long noOfOccurrence;
    private Integer subRuleTypeId;
    /**
     * The list setters keep the caller's list instance and the getters hand back that same
     * instance, so a change made through either side is seen by both.
     */
    private List<String> dataGroupNameList;
    private RegexSubRuleBean regexSubRuleBean;
    private KeywordSubRuleBean keywordSubRuleBean;
    private FingerprintSubRuleBean fingerprintSubRuleBean;
    private List<String> extensionList;
    
    /**
     * Builds a new HashMap on each call with exactly four entries, keyed by the field names, so
     * changing the returned map does not touch this bean. Null fields still get an entry whose
     * value is null, because HashMap accepts null values. The ids, type, customer id, lists and
     * sub-rule beans are left out.
     */
    public HashMap<String, Object> fetchMap(){
        HashMap<String, Object> map = new HashMap<>();
        map.put("dataRuleName", this.dataRuleName);
        map.put("dataRuleDescription", this.dataRuleDescription);
        map.put("noOfOccurrence", this.noOfOccurrence);
        map.put("subRuleTypeId", this.subRuleTypeId);
        return map;
    }
    
    public String getDataRuleName() {
        return dataRuleName;
    }
    
    public void setDataRuleName(String dataRuleName) {
        this.dataRuleName = dataRuleName;
    }
    
    public long getDataRuleId() {
        return dataRuleId;
    }
    
    public void setDataRuleId(long dataRuleId) {
        this.dataRuleId = dataRuleId;
    }
    
    public int getDataRuleType() {
        return dataRuleType;
    }
    
    public void setDataRuleType(int dataRuleType) {
        this.dataRuleType = dataRuleType;
    }
    
    public long getCustomerId() {
        return customerId;
    }
    
    public void setCustomerId(long customerId) {
        this.customerId = customerId;
    }
    
    public String getDataRuleDescription() {
        return dataRuleDescription;
    }
    
    public void setDataRuleDescription(String dataRuleDescription) {
        this.dataRuleDescription = dataRuleDescription;
    }
    
    public RegexSubRuleBean getRegexSubRuleBean() {
        return regexSubRuleBean;
    }
    
    public void setRegexSubRuleBean(RegexSubRuleBean regexSubRuleBean) {
        this.regexSubRuleBean = regexSubRuleBean;
    }
    
    public Long getNoOfOccurrence() {
        return noOfOccurrence;
    }
    
    public void setNoOfOccurrence(Long noOfOccurrence) {
        this.noOfOccurrence = noOfOccurrence;
    }
    
    public Integer getSubRuleTypeId() {
        return subRuleTypeId;
    }
    
    public void setSubRuleTypeId(Integer subRuleTypeId) {
        this.subRuleTypeId = subRuleTypeId;
    }
    
    public List<String> getDataGroupNameList() {
        return dataGroupNameList;
    }
    
    public void setDataGroupNameList(List<String> dataGroupNameList) {
        this.dataGroupNameList = dataGroupNameList;
    }
    
    public KeywordSubRuleBean getKeywordSubRuleBean() {
        return keywordSubRuleBean;
    }
    
    public void setKeywordSubRuleBean(KeywordSubRuleBean keywordSubRuleBean) {
        this.keywordSubRuleBean = keywordSubRuleBean;
    }
    
    public FingerprintSubRuleBean getFingerprintSubRuleBean() {
        return fingerprintSubRuleBean;
    }
    
    public void setFingerprintSubRuleBean(FingerprintSubRuleBean fingerprintSubRuleBean) {
        this.fingerprintSubRuleBean = fingerprintSubRuleBean;
    }
    
    public List<String> getExtensionList() {
        return extensionList;
    }
    
    public void setExtensionList(List<String> extensionList) {
        this.extensionList = extensionList;
    }
}
