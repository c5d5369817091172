/*
 * Gathers what is known about one data rule for false-positive handling: its name, id, occurrence
 * count and sub-rule type, the data groups and custom groups attached to it, a list of extensions,
 * and one field each for a regex, a keyword and a fingerprint sub-rule. All state is set and read
 * through plain accessors with no cross-field checks. Nothing ties subRuleTypeId to which sub-rule
 * field is filled in.
 */
package com.me.smp.dlp.api.v1.model.helpermodel;

import com.me.smp.common.api.v1.model.CustomGroupBean;

import java.util.ArrayList;
import java.util.List;

public class FalsePositiveRuleInfoBean
{
    private  String     dataRuleName;
    private  Long       dataRuleId;
    private  Long       noOfOccurrence;
    private  Integer    subRuleTypeId;
    /**
     * Both group lists start empty rather than null, so callers can iterate or add without a null
     * check unless a setter has replaced them with null.
     */
    private List<DataGroupDetailBean> dataGroups =new ArrayList<>();
    private List<CustomGroupBean> customGroups=new ArrayList<>();
    /**
     * Each sub-rule field stays null until set, and the class does not enforce that only one of
     * the three is present.
     */
    private RegexSubRuleBean regexSubRuleBean;
    private KeywordSubRuleBean keywordSubRuleBean;
    private FingerprintSubRuleBean fingerprintSubRuleBean;
    /**
     * Unlike the group lists, this starts as null until it is set.
     */
    private List<String> extensionList;

    public String getDataRuleName()
    {
        return dataRuleName;
    }

    public void setDataRuleName(String dataRuleName)
    {
        this.dataRuleName = dataRuleName;
    }

    public Long getDataRuleId()
    {
        return dataRuleId;
    }

    public void setDataRuleId(Long dataRuleId)
    {
        this.dataRuleId = dataRuleId;
    }

    public Long getNoOfOccurrence()
    {
        return noOfOccurrence;
    }

    public void setNoOfOccurrence(Long noOfOccurrence)
    {
        this.noOfOccurrence = noOfOccurrence;
    }

    public Integer getSubRuleTypeId()
    {
        return subRuleTypeId;
    }

    public void setSubRuleTypeId(Integer subRuleTypeId)
    {
        this.subRuleTypeId = subRuleTypeId;
    }

    public List<DataGroupDetailBean> getDataGroups()
    {
        return dataGroups;
    }

    public void setDataGroups(List<DataGroupDetailBean> dataGroups)
    {
        this.dataGroups = dataGroups;
    }

    public List<CustomGroupBean> getCustomGroups()
    {
        return customGroups;
    }

    public void setCustomGroups(List<CustomGroupBean> customGroups)
    {
        this.customGroups = customGroups;
    }

    public RegexSubRuleBean getRegexSubRuleBean()
    {
        return regexSubRuleBean;
    }

    public void setRegexSubRuleBean(RegexSubRuleBean regexSubRuleBean)
    {
        this.regexSubRuleBean = regexSubRuleBean;
    }

    public KeywordSubRuleBean getKeywordSubRuleBean()
    {
        return keywordSubRuleBean;
    }

    public void setKeywordSubRuleBean(KeywordSubRuleBean keywordSubRuleBean)
    {
        this.keywordSubRuleBean = keywordSubRuleBean;
    }

    public FingerprintSubRuleBean getFingerprintSubRuleBean()
    {
        return fingerprintSubRuleBean;
    }

    public void setFingerprintSubRuleBean(FingerprintSubRuleBean fingerprintSubRuleBean)
    {
        this.fingerprintSubRuleBean = fingerprintSubRuleBean;
    }

    public List<String> getExtensionList()
    {
        return extensionList;
    }

    public void setExtensionList(List<String> extensionList)
    {
        this.extensionList = extensionList;
    }
}
