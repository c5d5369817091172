package com.me.smp.dlp.api.v1.model.helpermodel;

/**
 * A data class: its ID and name. ID 0 stands for "All".
 */
public class DataClassBean
{
    /**
     * An ID of 0 is the "All" entry, not one stored class. A null ID is distinct from 0.
     */
    private Long dataClassId;
    private String dataClassName;

    public Long getDataClassId()
    {
        return dataClassId;
    }

    public void setDataClassId(Long dataClassId)
    {
        this.dataClassId = dataClassId;
    }

    public String getDataClassName()
    {
        return dataClassName;
    }

    public void setDataClassName(String dataClassName)
    {
        this.dataClassName = dataClassName;
    }
}
