/*
 * Pairs a group name with its list of false-positive rules as a plain bean; both fields start
 * null, and the setter stores the given list reference as is.
 */
package com.me.smp.dlp.api.v1.model;

import java.util.List;

/**
 * Groups the false-positive rules under one name: "contentBased" or "contextBased".
 */
public class FalsePositiveRuleWrapperBean
{
    private String name;
    private List<FalsePositiveRuleBean> ruleDetails;

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public List<FalsePositiveRuleBean> getRuleDetails()
    {
        return ruleDetails;
    }

    public void setRuleDetails(List<FalsePositiveRuleBean> ruleDetails)
    {
        this.ruleDetails = ruleDetails;
    }
}
