package com.me.smp.dlp.api.v1.model.helpermodel;

/**
 * A corporate-boundary destination value and how many events went to it.
 */
public class DestinationBean
{
    private String value;
    /**
     * A null count means none was set, which differs from zero events.
     */
    private Integer count;

    public String getValue()
    {
        return value;
    }

    public void setValue(String value)
    {
        this.value = value;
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
