/*
 * Wraps a file detail reference for a fingerprint sub-rule and can flatten it into a map.
 */
package com.me.smp.dlp.api.v1.model.helpermodel;

import com.me.smp.dlp.api.v1.model.FileDetailBean;

import java.util.HashMap;

public class FingerprintSubRuleBean
{
    private FileDetailBean fileDetailBean;

    /**
     * Builds a new map holding only a fileLocation entry taken from fileDetailBean, so it throws
     * NullPointerException if that bean was never set.
     */
    public HashMap<String,Object> fetchMap(){
        HashMap<String,Object> map=new HashMap<>();
        map.put("fileLocation",fileDetailBean.getFileLocation());
        return map;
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
