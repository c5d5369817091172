/*
 * A flat, nullable bean for one event row, with only getters and setters. It has no logic of its
 * own, so only the card type tells a reader whether the e-mail fields or the file name are meant
 * to be filled, and nothing here stops both sets from being set.
 */
package com.me.smp.dlp.api.v1.model.helpermodel;

/**
 * One event of a data-classification false positive. Card type 0 is a file event and
 * carries the file name; card type 1 is an e-mail event and carries the mail header fields.
 */
public class DataClassResourceBean
{
    private String resourceName;
    private Long eventTime;
    private Long occurrenceCount;
    private String sourceName;
    /**
     * An Integer, so it can also be null, which is neither the file nor the e-mail card type.
     */
    private Integer cardType;
    private String from;
    private String to;
    private String cc;
    private String bcc;
    private String subject;
    /**
     * A three-state Boolean: true, false, or null when unset, so a caller that unboxes it must
     * check for null first.
     */
    private Boolean emailBodySensitive;
    private String fileName;
    /**
     * Also a nullable Boolean; unboxing it while it is still unset throws NullPointerException.
     */
    private Boolean overridden;

    public String getResourceName()
    {
        return resourceName;
    }

    public void setResourceName(String resourceName)
    {
        this.resourceName = resourceName;
    }

    public Long getEventTime()
    {
        return eventTime;
    }

    public void setEventTime(Long eventTime)
    {
        this.eventTime = eventTime;
    }

    public Long getOccurrenceCount()
    {
        return occurrenceCount;
    }

    public void setOccurrenceCount(Long occurrenceCount)
    {
        this.occurrenceCount = occurrenceCount;
    }

    public String getSourceName()
    {
        return sourceName;
    }

    public void setSourceName(String sourceName)
    {
        this.sourceName = sourceName;
    }

    public Integer getCardType()
    {
        return cardType;
    }

    public void setCardType(Integer cardType)
    {
        this.cardType = cardType;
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

    public String getCc()
    {
        return cc;
    }

    public void setCc(String cc)
    {
        this.cc = cc;
    }

    public String getBcc()
    {
        return bcc;
    }

    public void setBcc(String bcc)
    {
        this.bcc = bcc;
    }

    public String getSubject()
    {
        return subject;
    }

    public void setSubject(String subject)
    {
        this.subject = subject;
    }

    public Boolean getEmailBodySensitive()
    {
        return emailBodySensitive;
    }

    public void setEmailBodySensitive(Boolean emailBodySensitive)
    {
        this.emailBodySensitive = emailBodySensitive;
    }

    public String getFileName()
    {
        return fileName;
    }

    public void setFileName(String fileName)
    {
        this.fileName = fileName;
    }

    public Boolean getOverridden()
    {
        return overridden;
    }

    public void setOverridden(Boolean overridden)
    {
        this.overridden = overridden;
    }
}
