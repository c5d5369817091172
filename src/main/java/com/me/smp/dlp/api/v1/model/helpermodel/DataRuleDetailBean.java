/*
 * Carries the details of one data rule as nullable fields, with getters and setters that store and
 * return values unchanged and perform no checks.
 */
package com.me.smp.dlp.api.v1.model.helpermodel;

public class DataRuleDetailBean
{
    /**
     * Every field here is a boxed wrapper, so each stays null until its setter runs, and unboxing
     * an unset value into a primitive throws NullPointerException.
     */
    private  Long       ruleId;
    private  String     ruleName;
    /**
     * Integer rather than Long, unlike the other ids, so moving it to or from a Long field needs
     * an explicit conversion.
     */
    private  Integer    subRuleTypeId;
    private  Long       dataCategoryId;
    private  Long       countryId;
    private  Long       dataClassId;
    private  Long       noOfOccurrence;

    public Long getRuleId()
    {
        return ruleId;
    }

    public void setRuleId(Long ruleId)
    {
        this.ruleId = ruleId;
    }

    public String getRuleName()
    {
        return ruleName;
    }

    public void setRuleName(String ruleName)
    {
        this.ruleName = ruleName;
    }

    public Integer getSubRuleTypeId()
    {
        return subRuleTypeId;
    }

    public void setSubRuleTypeId(Integer subRuleTypeId)
    {
        this.subRuleTypeId = subRuleTypeId;
    }

    public Long getDataCategoryId()
    {
        return dataCategoryId;
    }

    public void setDataCategoryId(Long dataCategoryId)
    {
        this.dataCategoryId = dataCategoryId;
    }

    public Long getCountryId()
    {
        return countryId;
    }

    public void setCountryId(Long countryId)
    {
        this.countryId = countryId;
    }

    public Long getDataClassId()
    {
        return dataClassId;
    }

    public void setDataClassId(Long dataClassId)
    {
        this.dataClassId = dataClassId;
    }

    public Long getNoOfOccurrence()
    {
        return noOfOccurrence;
    }

    public void setNoOfOccurrence(Long noOfOccurrence)
    {
        this.noOfOccurrence = noOfOccurrence;
    }
}
