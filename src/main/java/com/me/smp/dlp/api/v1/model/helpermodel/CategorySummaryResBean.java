package com.me.smp.dlp.api.v1.model.helpermodel;

import java.util.List;

/**
 * A data category with the rules of a policy that belong to it.
 */
public class CategorySummaryResBean
{
    private String categoryName;
    /**
     * Stored as passed, not copied, so the caller's later changes appear here. It may be null.
     */
    private List<DataRuleBean> ruleList;

    public String getCategoryName()
    {
        return categoryName;
    }

    public void setCategoryName(String categoryName)
    {
        this.categoryName = categoryName;
    }

    public List<DataRuleBean> getRuleList()
    {
        return ruleList;
    }

    public void setRuleList(List<DataRuleBean> ruleList)
    {
        this.ruleList = ruleList;
    }
}
