/*
 * Groups a list of data group details under one custom group id and name, bound to JSON wrapped
 * under "dataGroupCgDetails".
 */
package com.me.smp.dlp.api.v1.model;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.me.smp.dlp.api.v1.model.helpermodel.DataGroupDetailBean;

import java.util.List;

@JsonTypeName("dataGroupCgDetails")
@JsonTypeInfo(include = JsonTypeInfo.As.WRAPPER_OBJECT, use = JsonTypeInfo.Id.NAME)
public class DataGroupCgDetailBean
{
    private Long customGroupId;
    private String customGroupName;
    /**
     * Starts null and is stored exactly as passed to the setter. The getter therefore returns the
     * caller's own list, and changes made through it affect this bean.
     */
    private List<DataGroupDetailBean> dataGroupDetailBeanList;

    public  Long getCustomGroupId()
    {
        return customGroupId;
    }

    public void setCustomGroupId(Long customGroupId)
    {
        this.customGroupId = customGroupId;
    }

    public  String getCustomGroupName()
    {
        return customGroupName;
    }

    public void setCustomGroupName(String customGroupName)
    {
        this.customGroupName = customGroupName;
    }

    public  List<DataGroupDetailBean> getDataGroupDetailBeanList()
    {
        return dataGroupDetailBeanList;
    }

    public void setDataGroupDetailBeanList(List<DataGroupDetailBean> dataGroupDetailBeanList)
    {
        this.dataGroupDetailBeanList = dataGroupDetailBeanList;
    }
}
