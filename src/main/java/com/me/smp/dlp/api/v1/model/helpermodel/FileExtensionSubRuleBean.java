/*
 * Holds one file extension entry and its numeric id in a plain getter and setter holder.
 */
package com.me.smp.dlp.api.v1.model.helpermodel;

public class FileExtensionSubRuleBean
{
    /**
     * Primitive long, so it reads as 0 before the setter is called.
     */
    private long fileExtensionSubRuleId;
    private String fileExtension;

    public long getFileExtensionSubRuleId()
    {
        return fileExtensionSubRuleId;
    }

    public void setFileExtensionSubRuleId(long fileExtensionSubRuleId)
    {
        this.fileExtensionSubRuleId = fileExtensionSubRuleId;
    }

    public String getFileExtension()
    {
        return fileExtension;
    }

    public void setFileExtension(String fileExtension)
    {
        this.fileExtension = fileExtension;
    }
}
