/*
 * Carries the fields of a single e-mail event as a Jackson-mapped bean: getters and setters over
 * nullable fields, with the two class annotations deciding the JSON shape. Because the type info
 * uses WRAPPER_OBJECT with the NAME id, Jackson writes the fields inside the wrapper object and
 * expects that same wrapper key when it reads the JSON back. The bean holds no logic, so nothing
 * ties fields such as the sender or the status to each other.
 */
package com.me.smp.dlp.api.v1.model;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;
import java.util.List;

/**
 * One e-mail DLP event as shown in its detail view. Travels top-level, wrapped under an
 * "emailDetail" key. The attachment list holds the file names of the mail's attachments.
 */
@JsonTypeName("emailDetail")
@JsonTypeInfo(include = JsonTypeInfo.As.WRAPPER_OBJECT, use = JsonTypeInfo.Id.NAME)
public class EmailBean
{
    /**
     * A Long wrapper rather than a primitive, so an unset ID or send time stays null instead of
     * defaulting to 0.
     */
    private Long detailID;
    private String resourceName;
    private String from;
    private String to;
    private String bcc;
    private String cc;
    private String subject;
    private String body;
    private String emailSentBy;
    private Long emailSentTime;
    /**
     * The setter stores the caller's list itself, not a copy, so later changes to that list show
     * through getAttachment; the field is null until a list is set.
     */
    private List<String> attachment;
    private String emailStatus;

    public Long getDetailID()
    {
        return detailID;
    }

    public void setDetailID(Long detailID)
    {
        this.detailID = detailID;
    }

    public String getResourceName()
    {
        return resourceName;
    }

    public void setResourceName(String resourceName)
    {
        this.resourceName = resourceName;
    }

    public String getFrom()
    {
        return from;
    }

    public void setFrom(String from)
    {
        this.from = from;
    }

    public String getTo()
    {
        return to;
    }

    public void setTo(String to)
    {
        this.to = to;
    }

    public String getBcc()
    {
        return bcc;
    }

    public void setBcc(String bcc)
    {
        this.bcc = bcc;
    }

    public String getCc()
    {
        return cc;
    }

    public void setCc(String cc)
    {
        this.cc = cc;
    }

    public String getSubject()
    {
        return subject;
    }

    public void setSubject(String subject)
    {
        this.subject = subject;
    }

    public String getBody()
    {
        return body;
    }

    public void setBody(String body)
    {
        this.body = body;
    }

    public String getEmailSentBy()
    {
        return emailSentBy;
    }

    public void setEmailSentBy(String emailSentBy)
    {
        this.emailSentBy = emailSentBy;
    }

    public Long getEmailSentTime()
    {
        return emailSentTime;
    }

    public void setEmailSentTime(Long emailSentTime)
    {
        this.emailSentTime = emailSentTime;
    }

    public List<String> getAttachment()
    {
        return attachment;
    }

    public void setAttachment(List<String> attachment)
    {
        this.attachment = attachment;
    }

    public String getEmailStatus()
    {
        return emailStatus;
    }

    public void setEmailStatus(String emailStatus)
    {
        this.emailStatus = emailStatus;
    }
}
