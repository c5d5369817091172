package com.me.smp.dlp.api.v1.model;

/**
 * One line of the override audit: a justification, its filter value and how many overrides used it.
 */
public class OverrideAduitBean
{
    private String displayName;
    private Long justificationFilter;
    /**
     * A null count means no count was set, which is not the same as zero overrides.
     */
    private Integer count;

    public String getDisplayName()
    {
        return displayName;
    }

    public void setDisplayName(String displayName)
    {
        this.displayName = displayName;
    }

    public Long getJustificationFilter()
    {
        return justificationFilter;
    }

    public void setJustificationFilter(Long justificationFilter)
    {
        this.justificationFilter = justificationFilter;
    }

    public Integer getCount()
    {
        return count;
    }

    public void setCount(Integer count)
    {
        this.count = count;
    }
}
