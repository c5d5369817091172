/*
 * Holds consent flags and an archive path, bound to JSON wrapped under the key "consentSetting".
 */
package com.me.smp.dlp.api.v1.model;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonTypeName("consentSetting")
@JsonTypeInfo(include = JsonTypeInfo.As.WRAPPER_OBJECT, use = JsonTypeInfo.Id.NAME)
public class DCconsentSettingBean {
    /**
     * Fields are public as well as having accessors. Only param starts with a value, 1; the others
     * are null until set.
     */
    public Integer param = 1;
    public Integer  installBrowserExt;
    public Integer emailAuditConsent;
    public Integer archiveConsent;
    public String archivePath;

    public Integer getParam()
    {
        return param;
    }

    public void setParam(Integer param)
    {
        this.param = param;
    }

    public Integer getInstallBrowserExt()
    {
        return installBrowserExt;
    }

    /**
     * Takes a primitive int, so this setter can never put installBrowserExt back to null. Before
     * any call, the getter still returns null.
     */
    public void setInstallBrowserExt(int installBrowserExt)
    {
        this.installBrowserExt = installBrowserExt;
    }

    public Integer getEmailAuditConsent()
    {
        return emailAuditConsent;
    }

    public void setEmailAuditConsent(Integer emailAuditConsent)
    {
        this.emailAuditConsent = emailAuditConsent;
    }

    public Integer getArchiveConsent()
    {
        return archiveConsent;
    }

    public void setArchiveConsent(Integer archiveConsent)
    {
        this.archiveConsent = archiveConsent;
    }
    public String getArchivePath()
    {
        return archivePath;
    }

    public void setArchivePath(String archivePath)
    {
        this.archivePath = archivePath;
    }

}
