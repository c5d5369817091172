/*
 * A plain pair of a data group's identifier and display name behind getters and setters; both
 * start null, and nothing ties the name to the ID.
 */
package com.me.smp.dlp.api.v1.model.helpermodel;

/**
 * A data group's ID and name.
 */
public class DataGroupDetailBean
{
    private Long dataGroupId;
    private String dataGroupName;

    public Long getDataGroupId()
    {
        return dataGroupId;
    }

    public void setDataGroupId(Long dataGroupId)
    {
        this.dataGroupId = dataGroupId;
    }

    public String getDataGroupName()
    {
        return dataGroupName;
    }

    public void setDataGroupName(String dataGroupName)
    {
        this.dataGroupName = dataGroupName;
    }
}
