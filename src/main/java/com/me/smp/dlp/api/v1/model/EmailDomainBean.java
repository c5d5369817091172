/*
 * Holds one email domain entry, an ID and its text value, as listed in a policy's corporate
 * boundary. The empty constructor lets Jackson create an instance and fill both fields through the
 * setters.
 */
package com.me.smp.dlp.api.v1.model;

public class EmailDomainBean {
    private Long emailDomainID;
    private String emailDomainVal;

    public EmailDomainBean(){

    }

    public EmailDomainBean(Long emailDomainID, String emailDomainVal) {
        this.emailDomainID = emailDomainID;
        this.emailDomainVal = emailDomainVal;
    }

    public Long getEmailDomainID() {
        return emailDomainID;
    }

    public void setEmailDomainID(Long emailDomainID) {
        this.emailDomainID = emailDomainID;
    }

    public String getEmailDomainVal() {
        return emailDomainVal;
    }

    public void setEmailDomainVal(String emailDomainVal) {
        this.emailDomainVal = emailDomainVal;
    }
}
