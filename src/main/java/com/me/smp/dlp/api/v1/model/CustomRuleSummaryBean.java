/*
 * Summarises one custom data rule: name, id, type, description, occurrence count, sub-rule type,
 * three sub-rule detail beans and an extension list. It is built either empty, with every field
 * null, or by copying each of these fields from a DataRuleSummaryBean. fetchMap then exposes four
 * of the fields as a map keyed by field name.
 */
package com.me.smp.dlp.api.v1.model;

import com.me.smp.dlp.api.v1.model.helpermodel.FingerprintSubRuleBean;
import com.me.smp.dlp.api.v1.model.helpermodel.KeywordSubRuleBean;
import com.me.smp.dlp.api.v1.model.helpermodel.RegexSubRuleBean;

import java.util.HashMap;
import java.util.List;

public class CustomRuleSummaryBean {
    private String dataRuleName;
    private Long dataRuleId;
    private Integer dataRuleType;
    private String dataRuleDescription;
    private Long noOfOccurrence;
    private Integer subRuleTypeId;
    /**
     * Each sub-rule kind has its own nullable field. Nothing in this class ties which of them is
     * set to subRuleTypeId.
     */
    private RegexSubRuleBean regexSubRuleBean;
    private KeywordSubRuleBean keywordSubRuleBean;
    private FingerprintSubRuleBean fingerprintSubRuleBean;
    private List<String> extensionList;

    /**
     * Copies all ten fields through the source's getters. The sub-rule beans and the extension
     * list are assigned exactly as those getters return them, not rebuilt. A null argument throws
     * NullPointerException at the first getter call.
     */
    public CustomRuleSummaryBean(DataRuleSummaryBean dataRuleSummaryBean){
        this.dataRuleName = dataRuleSummaryBean.getDataRuleName();
        this.dataRuleId = dataRuleSummaryBean.getDataRuleId();
        this.dataRuleType = dataRuleSummaryBean.getDataRuleType();
        this.dataRuleDescription = dataRuleSummaryBean.getDataRuleDescription();
        this.noOfOccurrence = dataRuleSummaryBean.getNoOfOccurrence();
        this.subRuleTypeId = dataRuleSummaryBean.getSubRuleTypeId();
        this.regexSubRuleBean = dataRuleSummaryBean.getRegexSubRuleBean();
        this.keywordSubRuleBean = dataRuleSummaryBean.getKeywordSubRuleBean();
        this.fingerprintSubRuleBean = dataRuleSummaryBean.getFingerprintSubRuleBean();
        this.extensionList = dataRuleSummaryBean.getExtensionList();
    }
    /**
     * Leaves every field null, so values come only through the setters.
     */
    public CustomRuleSummaryBean(){

    }
    /**
     * Exposes only dataRuleName, dataRuleDescription, noOfOccurrence and subRuleTypeId. The id,
     * rule type, sub-rule beans and extensions stay out, and null fields become null map values.
     */
    public HashMap<String, Object> fetchMap()
    {
        HashMap<String, Object> propertyMap = new HashMap<>();
        propertyMap.put("dataRuleName", this.dataRuleName);
        propertyMap.put("dataRuleDescription", this.dataRuleDescription);
        propertyMap.put("noOfOccurrence", this.noOfOccurrence);
        propertyMap.put("subRuleTypeId", this.subRuleTypeId);
        return propertyMap;
    }


    public String getDataRuleName() {
        return dataRuleName;
    }

    public void setDataRuleName(String dataRuleName) {
        this.dataRuleName = dataRuleName;
    }

    public Long getDataRuleId() {
        return dataRuleId;
    }

    public void setDataRuleId(Long dataRuleId) {
        this.dataRuleId = dataRuleId;
    }

    public Integer getDataRuleType() {
        return dataRuleType;
    }

    public void setDataRuleType(Integer dataRuleType) {
        this.dataRuleType = dataRuleType;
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
