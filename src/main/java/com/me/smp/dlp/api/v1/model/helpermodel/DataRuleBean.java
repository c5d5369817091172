/*
 * A plain ID-and-name pair for a data rule with getters and setters; CategorySummaryResBean groups
 * lists of these under a category name.
 */
package com.me.smp.dlp.api.v1.model.helpermodel;

/**
 * A data rule's ID and name.
 */
public class DataRuleBean
{
    private Long ruleId;
    private String ruleName;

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
}
