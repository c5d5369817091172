/*
 * Holds a keyword sub-rule's case-sensitivity flag and file detail, and can flatten both into a
 * map with two entries.
 */
package com.me.smp.dlp.api.v1.model.helpermodel;

import com.me.smp.dlp.api.v1.model.FileDetailBean;

import java.util.HashMap;

public class KeywordSubRuleBean
{
    private Boolean caseSensitive;
    private FileDetailBean fileDetailBean;

    /**
     * Returns a new map with caseSensitive, which may be null since HashMap accepts null values,
     * and fileLocation; fileDetailBean must be set first or this throws NullPointerException.
     */
    public HashMap<String,Object> fetchMap(){
       HashMap<String,Object> map=new HashMap<>();
       map.put("caseSensitive",caseSensitive);
       map.put("fileLocation",fileDetailBean.getFileLocation());
       return map;
    }

    public Boolean getCaseSensitive()
    {
        return caseSensitive;
    }

    public void setCaseSensitive(Boolean caseSensitive)
    {
        this.caseSensitive = caseSensitive;
    }

    public FileDetailBean getFileDetailBean()
    {
        return fileDetailBean;
    }

    public void setFileDetailBean(FileDetailBean fileDetailBean)
    {
        this.fileDetailBean = fileDetailBean;
    }
}
