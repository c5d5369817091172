/*
 * Holds one data category's summary as plain fields that are read and written through getters and
 * setters, with no logic or validation of its own.
 */
package com.me.smp.dlp.api.v1.model.helpermodel;

import java.util.ArrayList;

public class DataCategorySummaryBean
{
    private long categoryId;
    private long dataClassId;
    private String categoryName;
    /**
     * Boxed Long, unlike the primitive ids, so it stays null until set and callers must handle
     * that case before unboxing.
     */
    private Long noOfOccurrence;
    /**
     * Starts as null, and the setter keeps the caller's list reference itself rather than a copy.
     */
    private ArrayList<Long> ruleIdList;

    public long getCategoryId()
    {
        return categoryId;
    }

    public void setCategoryId(long categoryId)
    {
        this.categoryId = categoryId;
    }

    public long getDataClassId()
    {
        return dataClassId;
    }

    public void setDataClassId(long dataClassId)
    {
        this.dataClassId = dataClassId;
    }

    public String getCategoryName()
    {
        return categoryName;
    }

    public void setCategoryName(String categoryName)
    {
        this.categoryName = categoryName;
    }

    public ArrayList<Long> getRuleIdList()
    {
        return ruleIdList;
    }

    public void setRuleIdList(ArrayList<Long> ruleIdList)
    {
        this.ruleIdList = ruleIdList;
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
