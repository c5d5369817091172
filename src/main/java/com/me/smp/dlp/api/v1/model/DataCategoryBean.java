/*
 * Carries a data category's id, data class id, name and description, bound to JSON wrapped under
 * the key "dataCategoryDetails". Each field is nullable and has only a getter and a setter.
 */
package com.me.smp.dlp.api.v1.model;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonTypeName("dataCategoryDetails")
@JsonTypeInfo(include = JsonTypeInfo.As.WRAPPER_OBJECT, use = JsonTypeInfo.Id.NAME)
public class DataCategoryBean
{
    /**
     * Boxed Long ids stay null when absent from the JSON, so a missing id can be told apart from
     * 0.
     */
    private Long dataCategoryId;
    private Long dataClassId;
    private String dataCategoryName;
    private String description;

    public Long getDataCategoryId()
    {
        return dataCategoryId;
    }

    public void setDataCategoryId(Long dataCategoryId)
    {
        this.dataCategoryId = dataCategoryId;
    }

    public Long getDataClassId()
    {
        return dataClassId;
    }

    public void setDataClassId(Long dataClassId)
    {
        this.dataClassId = dataClassId;
    }

    public String getDataCategoryName()
    {
        return dataCategoryName;
    }

    public void setDataCategoryName(String dataCategoryName)
    {
        this.dataCategoryName = dataCategoryName;
    }

    public String getDescription() { return description; }

    public void setDescription(String description) { this.description = description; }
}
