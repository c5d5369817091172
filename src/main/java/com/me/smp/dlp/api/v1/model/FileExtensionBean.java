/*
 * Holds one file extension entry, an ID and its text value; it is the element type of
 * DlpPolicyBean's contentFileExtensions list. The empty constructor lets Jackson create an
 * instance and fill it through the setters.
 */
package com.me.smp.dlp.api.v1.model;

public class FileExtensionBean {
    private Long fileExtensionID;
    private String fileExtensionValue;

    public FileExtensionBean(){

    }

    public FileExtensionBean(Long fileExtensionID, String fileExtensionValue) {
        this.fileExtensionID = fileExtensionID;
        this.fileExtensionValue = fileExtensionValue;
    }

    public Long getFileExtensionID() {
        return fileExtensionID;
    }

    public void setFileExtensionID(Long fileExtensionID) {
        this.fileExtensionID = fileExtensionID;
    }

    public String getFileExtensionValue() {
        return fileExtensionValue;
    }

    public void setFileExtensionValue(String fileExtensionValue) {
        this.fileExtensionValue = fileExtensionValue;
    }
}
