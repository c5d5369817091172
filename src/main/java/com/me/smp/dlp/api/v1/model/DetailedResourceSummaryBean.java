/*
 * A per-computer summary returned by the API: machine details such as name, OS, address, user and
 * times, plus the DLP settings that apply to it. Those settings include allowed extensions,
 * category rules, application, device and domain lists, per-channel action ids with matching
 * override flags, and restriction switches. Field initializers and the no-arg constructor give
 * most lists and all actions and overrides a starting value, so a fresh instance, or one Jackson
 * fills from partial JSON, reports "no change" and "false" and not null. Jackson writes and reads
 * it wrapped under "resourceSummary".
 */
package com.me.smp.dlp.api.v1.model;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.me.smp.dlp.api.v1.model.helpermodel.CategorySummaryResBean;
import com.me.smp.dlp.core.constants.DlpConstants;

import java.util.ArrayList;
import java.util.List;

/**
 * No NON_NULL inclusion here, so null fields such as an unset loggedOnUser are written out as JSON
 * null.
 */
@JsonTypeName("resourceSummary")
@JsonTypeInfo(include = JsonTypeInfo.As.WRAPPER_OBJECT, use = JsonTypeInfo.Id.NAME)
public class DetailedResourceSummaryBean {
    
    private String computerName;
    private String operatingSystem;
    private String servicePack;
    private String ipAddress;
    private String domain;
    private String loggedOnUser;
    /**
     * Boxed Longs, so a time or count that is not known stays null and not 0.
     */
    private Long policyLastDeployedTime;
    private Long lastBootTime;
    private String remoteOffice;
    private Long customGroupCount;
    /**
     * autoOverride and autoClassify start as false, but mailNotify has no initializer and stays
     * null until set. Unboxing getMailNotify() into a boolean on a fresh bean throws a
     * NullPointerException.
     */
    private Boolean autoOverride = false;
    private Boolean autoClassify = false;
    private Boolean mailNotify;
    /**
     * These list fields start as empty ArrayLists, so their getters give an empty list on a new
     * instance. A setter can still replace one with null.
     */
    private List<String> fileExtensionList = new ArrayList<>();
    /**
     * categoryRules has no initializer and gets its empty list in the constructor instead; the
     * result is the same for callers.
     */
    private List<CategorySummaryResBean> categoryRules;
    private List<String> emailClients = new ArrayList<>();
    private List<String> emailDomains = new ArrayList<>();
    private List<String> webDomains = new ArrayList<>();
    private List<String> webBrowsers = new ArrayList<>();
    private List<String> workApplications = new ArrayList<>();
    private List<String> externalStorageDevices = new ArrayList<>();
    private List<String> networkPrinters = new ArrayList<>();
    private List<String> usbPrinters = new ArrayList<>();
    /**
     * Each action id starts at DlpConstants.NOCHANGE_ID from the constructor. There are six:
     * screen capture, file upload, USB transfer, print, file access and email.
     */
    private Long screenCaptureAction;
    private Long fileUploadAction;
    /**
     * Only four channels have a paired override flag: file upload, USB transfer, print and email.
     * Screen capture and file access have none.
     */
    private Boolean fileUploadBJOverride;
    private Long usbTransferAction;
    private Boolean usbTransferBJOverride;
    private Long printAction;
    private Boolean printBJOverride;
    private Long fileAccessAction;
    private Long emailAction;
    private Boolean emailBJOverride;
    /**
     * These five restriction flags get no default and stay null until set, unlike the override
     * flags. Callers that unbox them must handle null.
     */
    private Boolean previewPaneRestriction;
    private Boolean guestBrowserRestriction;
    private Boolean incognitoBrowserRestriction;
    private Boolean clipboardRestriction;
    private Boolean passwordFileRestriction;

    /**
     * Java runs the field initializers above before this body, so after construction every list is
     * non-null and empty. All six action ids hold NOCHANGE_ID and the four override flags hold
     * false. Jackson builds instances through this no-arg constructor and then calls setters, so
     * any of these properties missing from the input JSON keep these values.
     */
    public DetailedResourceSummaryBean() {
        this.categoryRules = new ArrayList<>();
        this.screenCaptureAction = DlpConstants.NOCHANGE_ID;
        this.fileUploadAction = DlpConstants.NOCHANGE_ID;
        this.fileUploadBJOverride = false;
        this.usbTransferAction = DlpConstants.NOCHANGE_ID;
        this.usbTransferBJOverride = false;
        this.printAction = DlpConstants.NOCHANGE_ID;
        this.printBJOverride = false;
        this.fileAccessAction = DlpConstants.NOCHANGE_ID;
        this.emailAction = DlpConstants.NOCHANGE_ID;
        this.emailBJOverride = false;
    }
    
    public String getComputerName() {
        return computerName;
    }
    
    public void setComputerName(String computerName) {
        this.computerName = computerName;
    }
    
    public String getOperatingSystem() {
        return operatingSystem;
    }
    
    public void setOperatingSystem(String operatingSystem) {
        this.operatingSystem = operatingSystem;
    }
    
    public String getServicePack() {
        return servicePack;
    }
    
    public void setServicePack(String servicePack) {
        this.servicePack = servicePack;
    }
    
    public String getIpAddress() {
        return ipAddress;
    }
    
    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }
    
    public String getDomain() {
        return domain;
    }
    
    public void setDomain(String domain) {
        this.domain = domain;
    }
    
    public String getLoggedOnUser() {
        return loggedOnUser;
    }
    
    public void setLoggedOnUser(String loggedOnUser) {
        this.loggedOnUser = loggedOnUser;
    }
    
    public Long getPolicyLastDeployedTime() {
        return policyLastDeployedTime;
    }
    
    public void setPolicyLastDeployedTime(Long policyLastDeployedTime) {
        this.policyLastDeployedTime = policyLastDeployedTime;
    }
    
    public Long getLastBootTime() {
        return lastBootTime;
    }
    
    public void setLastBootTime(Long lastBootTime) {
        this.lastBootTime = lastBootTime;
    }
    
    public String getRemoteOffice() {
        return remoteOffice;
    }
    
    public void setRemoteOffice(String remoteOffice) {
        this.remoteOffice = remoteOffice;
    }
    
    public Long getCustomGroupCount() {
        return customGroupCount;
    }
    
    public void setCustomGroupCount(Long customGroupCount) {
        this.customGroupCount = customGroupCount;
    }
    
    public Boolean getAutoOverride() {
        return autoOverride;
    }
    
    public void setAutoOverride(Boolean autoOverride) {
        this.autoOverride = autoOverride;
    }
    
    public Boolean getAutoClassify() {
        return autoClassify;
    }
    
    public void setAutoClassify(Boolean autoClassify) {
        this.autoClassify = autoClassify;
    }
    
    public Boolean getMailNotify() {
        return mailNotify;
    }
    
    public void setMailNotify(Boolean mailNotify) {
        this.mailNotify = mailNotify;
    }
    
    public List<String> getFileExtensionList() {
        return fileExtensionList;
    }
    
    public void setFileExtensionList(List<String> fileExtensionList) {
        this.fileExtensionList = fileExtensionList;
    }
    
    public List<CategorySummaryResBean> getCategoryRules() {
        return categoryRules;
    }
    
    public void setCategoryRules(List<CategorySummaryResBean> categoryRules) {
        this.categoryRules = categoryRules;
    }
    
    public List<String> getEmailClients() {
        return emailClients;
    }
    
    public void setEmailClients(List<String> emailClients) {
        this.emailClients = emailClients;
    }
    
    public List<String> getEmailDomains() {
        return emailDomains;
    }
    
    public void setEmailDomains(List<String> emailDomains) {
        this.emailDomains = emailDomains;
    }
    
    public List<String> getWebDomains() {
        return webDomains;
    }
    
    public void setWebDomains(List<String> webDomains) {
        this.webDomains = webDomains;
    }
    
    public List<String> getWebBrowsers() {
        return webBrowsers;
    }
    
    public void setWebBrowsers(List<String> webBrowsers) {
        this.webBrowsers = webBrowsers;
    }
    
    public List<String> getWorkApplications() {
        return workApplications;
    }
    
    public void setWorkApplications(List<String> workApplications) {
        this.workApplications = workApplications;
    }
    
    public List<String> getExternalStorageDevices() {
        return externalStorageDevices;
    }
    
    public void setExternalStorageDevices(List<String> externalStorageDevices) {
        this.externalStorageDevices = externalStorageDevices;
    }
    
    public List<String> getNetworkPrinters() {
        return networkPrinters;
    }
    
    public void setNetworkPrinters(List<String> networkPrinters) {
        this.networkPrinters = networkPrinters;
    }
    
    public List<String> getUsbPrinters() {
        return usbPrinters;
    }
    
    public void setUsbPrinters(List<String> usbPrinters) {
        this.usbPrinters = usbPrinters;
    }
    
    public Long getScreenCaptureAction() {
        return screenCaptureAction;
    }
    
    public void setScreenCaptureAction(Long screenCaptureAction) {
        this.screenCaptureAction = screenCaptureAction;
    }
    
    public Long getFileUploadAction() {
        return fileUploadAction;
    }
    
    public void setFileUploadAction(Long fileUploadAction) {
        this.fileUploadAction = fileUploadAction;
    }
    
    public Long getUsbTransferAction() {
        return usbTransferAction;
    }
    
    public void setUsbTransferAction(Long usbTransferAction) {
        this.usbTransferAction = usbTransferAction;
    }
    
    public Long getPrintAction() {
        return printAction;
    }
    
    public void setPrintAction(Long printAction) {
        this.printAction = printAction;
    }
    
    public Long getFileAccessAction() {
        return fileAccessAction;
    }
    
    public void setFileAccessAction(Long fileAccessAction) {
        this.fileAccessAction = fileAccessAction;
    }
    
    public Long getEmailAction() {
        return emailAction;
    }
    
    public void setEmailAction(Long emailAction) {
        this.emailAction = emailAction;
    }
    
    public Boolean getFileUploadBJOverride() {
        return fileUploadBJOverride;
    }
    
    public void setFileUploadBJOverride(Boolean fileUploadBJOverride) {
        this.fileUploadBJOverride = fileUploadBJOverride;
    }
    
    public Boolean getUsbTransferBJOverride() {
        return usbTransferBJOverride;
    }
    
    public void setUsbTransferBJOverride(Boolean usbTransferBJOverride) {
        this.usbTransferBJOverride = usbTransferBJOverride;
    }
    
    public Boolean getPrintBJOverride() {
        return printBJOverride;
    }
    
    public void setPrintBJOverride(Boolean printBJOverride) {
        this.printBJOverride = printBJOverride;
    }
    
    public Boolean getEmailBJOverride() {
        return emailBJOverride;
    }
    
    public void setEmailBJOverride(Boolean emailBJOverride) {
        this.emailBJOverride = emailBJOverride;
    }
    
    public Boolean getPreviewPaneRestriction() {
        return previewPaneRestriction;
    }
    
    /**
     * The argument is stored in previewPaneRestriction, the value getPreviewPaneRestriction
     * returns and the one serialized under that property name.
     */
    public void setPreviewPaneRestriction(Boolean nativeOfficeApplicationRestriction) {
        this.previewPaneRestriction = nativeOfficeApplicationRestriction;
    }
    
    public Boolean getGuestBrowserRestriction() {
        return guestBrowserRestriction;
    }
    
    public void setGuestBrowserRestriction(Boolean guestBrowserRestriction) {
        this.guestBrowserRestriction = guestBrowserRestriction;
    }
    
    public Boolean getIncognitoBrowserRestriction() {
        return incognitoBrowserRestriction;
    }
    
    public void setIncognitoBrowserRestriction(Boolean incognitoBrowserRestriction) {
        this.incognitoBrowserRestriction = incognitoBrowserRestriction;
    }
    
    public Boolean getClipboardRestriction() {
        return clipboardRestriction;
    }
    
    public void setClipboardRestriction(Boolean clipboardRestriction) {
        this.clipboardRestriction = clipboardRestriction;
    }
    
    public Boolean getPasswordFileRestriction() {
        return passwordFileRestriction;
    }
    
    public void setPasswordFileRestriction(Boolean passwordFileRestriction) {
        this.passwordFileRestriction = passwordFileRestriction;
    }
}
