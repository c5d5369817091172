/*
 * Carries one data sub-rule: its id, name, type, a group id and up to five optional detail beans
 * (regex, keyword, fingerprint, file extension, dictionary word). Jackson wraps it under
 * "dataSubRuleDetails" and leaves null properties out of the output.
 */
package com.me.smp.dlp.api.v1.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.me.smp.dlp.api.v1.model.helpermodel.DictionaryWordSubRuleBean;
import com.me.smp.dlp.api.v1.model.helpermodel.FileExtensionSubRuleBean;
import com.me.smp.dlp.api.v1.model.helpermodel.FingerprintSubRuleBean;
import com.me.smp.dlp.api.v1.model.helpermodel.KeywordSubRuleBean;
import com.me.smp.dlp.api.v1.model.helpermodel.RegexSubRuleBean;

/**
 * The class-level NON_NULL drops a null name or null detail beans from the JSON. The three long
 * and int fields cannot be null, so they are always written, as 0 when never set.
 */
@JsonTypeName("dataSubRuleDetails")
@JsonTypeInfo(include = JsonTypeInfo.As.WRAPPER_OBJECT, use = JsonTypeInfo.Id.NAME)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class DataSubRuleBean {

    /**
     * Primitive, so an unset id or type shows up as 0 and not as absent.
     */
    private long dataSubRuleId;
    private String dataSubRuleName;
    private int dataSubRuleType;
    private long crtGroupId;
    /**
     * The detail beans are independent fields. Nothing here ties them to dataSubRuleType or limits
     * how many are set, and each non-null one is serialized.
     */
    private RegexSubRuleBean regexSubRuleBean;
    private KeywordSubRuleBean keywordSubRuleBean;
    private FingerprintSubRuleBean fingerprintSubRuleBean;
    private FileExtensionSubRuleBean fileExtensionSubRuleBean;
    private DictionaryWordSubRuleBean dictionaryWordSubRuleBean;

    public long getDataSubRuleId()
    {
        return dataSubRuleId;
    }

    public void setDataSubRuleId(long dataSubRuleId)
    {
        this.dataSubRuleId = dataSubRuleId;
    }

    public String getDataSubRuleName()
    {
        return dataSubRuleName;
    }

    public void setDataSubRuleName(String dataSubRuleName)
    {
        this.dataSubRuleName = dataSubRuleName;
    }

    public int getDataSubRuleType()
    {
        return dataSubRuleType;
    }

    public void setDataSubRuleType(int dataSubRuleType)
    {
        this.dataSubRuleType = dataSubRuleType;
    }

    public long getCrtGroupId()
    {
        return crtGroupId;
    }

    public void setCrtGroupId(long crtGroupId)
    {
        this.crtGroupId = crtGroupId;
    }

    public RegexSubRuleBean getRegexSubRuleBean()
    {
        return regexSubRuleBean;
    }

    public void setRegexSubRuleBean(RegexSubRuleBean regexSubRuleBean)
    {
        this.regexSubRuleBean = regexSubRuleBean;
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

    public FileExtensionSubRuleBean getFileExtensionSubRuleBean() {
        return fileExtensionSubRuleBean;
    }

    public void setFileExtensionSubRuleBean(FileExtensionSubRuleBean fileExtensionSubRuleBean) {
        this.fileExtensionSubRuleBean = fileExtensionSubRuleBean;
    }

    public DictionaryWordSubRuleBean getDictionaryWordSubRuleBean() {
        return dictionaryWordSubRuleBean;
    }

    public void setDictionaryWordSubRuleBean(DictionaryWordSubRuleBean dictionaryWordSubRuleBean) {
        this.dictionaryWordSubRuleBean = dictionaryWordSubRuleBean;
    }
}
