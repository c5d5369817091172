/*
 * Carries one policy between JSON and storage-shaped maps, split into three groups of settings:
 * core policy fields, a corporate boundary (email client, domains, browsers, products, devices,
 * printers, watermark) and leak prevention actions. fetchPolicyMap, fetchCorpBoundaryMap and
 * fetchLeakPreventionMap each flatten one group into a HashMap, mostly replacing nulls with
 * defaults such as -1L, "" or empty lists. populateCorpBoundary and populateLeakPrevention read
 * maps with the same keys back into the fields. The policy map carries boundaryID and
 * leakPreventionID, which tie it to the other two groups. Each override flag is folded into its
 * action number on the way out and split apart again on the way in.
 */
package com.me.smp.dlp.api.v1.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Jackson writes and reads this bean wrapped in a single-key object, {"policy": {...}}. JSON
 * properties with no matching setter are ignored, so extra fields in a request do not fail
 * deserialization.
 */
@JsonTypeName("policy")
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeInfo(include = JsonTypeInfo.As.WRAPPER_OBJECT, use = JsonTypeInfo.Id.NAME)
public class DlpPolicyBean {
    private Long policyID;
    private String policyName;
    private String description;
    /**
     * The defaults of 2 and 1 apply whenever the JSON omits these properties; fetchPolicyMap falls
     * back to 0 only if they are set to null explicitly.
     */
    private Integer actionType = 2;
    private Integer platformID = 1;
    private String policyType;
    private Long createdTime;
    private Long modifiedTime;
    private Long createdUserID;
    private Long modifiedUserID;
    private Long resourceID;
    private String name;

    /**
     * These boxed flags, and previewPaneRestriction through passwordFileRestriction below, start
     * out null; fetchPolicyMap unboxes them, so each must be set before it runs.
     */
    private Boolean autoOverride;
    private Boolean autoClassify;
    private Boolean mailNotify;
    private List<FileExtensionBean> contentFileExtensions;
    private List<Long> classificationIDs;

    /**
     * Fields from boundaryID through watermarkEnabled make up the corporate boundary group,
     * written by fetchCorpBoundaryMap and read back by populateCorpBoundary.
     */
    private Long boundaryID;
    private String emailClient;
    private List<EmailDomainBean> emailDomains;
    private List<WebDomainBean> webDomains;
    private List<Long> browsers;
    private List<Long> products;
    private List<DeviceBean> devices;
    private List<NetworkPrinterBean> networkPrinters;
    private String watermarkText;
    private Boolean watermarkEnabled;

    /**
     * Fields from leakPreventionID through printBJOverride make up the leak prevention group,
     * written by fetchLeakPreventionMap and read back by populateLeakPrevention.
     */
    private Long leakPreventionID;
    private Long screenCaptureAction;
    private Long emailAction;
    /**
     * Each override flag starts false and matters only when its action is 6:
     * fetchLeakPreventionMap then writes 7, and populateLeakPrevention turns a stored 7 back into
     * 6 with the flag true.
     */
    private Boolean emailBJOverride = false;
    private Long fileAccessAction;
    private Long fileUploadAction;
    private Boolean fileUploadBJOverride = false;
    private Long usbTransferAction;
    private Boolean usbTransferBJOverride = false;
    private Long printAction;
    private Boolean printBJOverride = false;

    private Boolean previewPaneRestriction;
    private Boolean guestBrowserRestriction;
    private Boolean incognitoBrowserRestriction;
    private Boolean clipboardRestriction;
    private Boolean passwordFileRestriction;

    /**
     * Builds the core policy row so that no value in it is null. Missing IDs and times become -1L,
     * missing strings become "", a missing actionType or platformID becomes 0, and a missing
     * classificationIDs becomes a new empty list.
     */
    public HashMap<String, Object> fetchPolicyMap() {
        HashMap<String, Object> properties = new HashMap<>();

        properties.put("policyID", policyID != null ? policyID : -1L);
        properties.put("policyName", policyName != null ? policyName : "");
        properties.put("description", description != null ? description : "");
        properties.put("actionType", actionType != null ? actionType : 0);
        properties.put("platformID", platformID != null ? platformID : 0);
        properties.put("policyType", policyType != null ? policyType : "");
        properties.put("createdTime", createdTime != null ? createdTime : -1L);
        properties.put("modifiedTime", modifiedTime != null ? modifiedTime : -1L);
        properties.put("createdUserID", createdUserID != null ? createdUserID : -1L);
        properties.put("modifiedUserID", modifiedUserID != null ? modifiedUserID : -1L);
        properties.put("resourceID", resourceID != null ? resourceID : -1L);
        properties.put("name", name != null ? name : "");
        // When classificationIDs is set, the bean's own list goes into the map by reference, so
        // later changes made through either one are seen by both.
        properties.put("classificationIDs", classificationIDs != null ? classificationIDs : new ArrayList<>());
        // Booleans are stored as 1 or 0. Each ternary unboxes its field, so a null flag throws
        // NullPointerException here instead of falling back to a default.
        properties.put("autoOverride", autoOverride ? 1 : 0);
        properties.put("autoClassify", autoClassify ? 1 : 0);
        properties.put("mailNotify", mailNotify ? 1 : 0);
        properties.put("previewPaneRestriction", previewPaneRestriction ? 1 : 0);
        properties.put("guestBrowserRestriction", guestBrowserRestriction ? 1 : 0);
        properties.put("incognitoBrowserRestriction", incognitoBrowserRestriction ? 1 : 0);
        properties.put("clipboardRestriction", clipboardRestriction ? 1 : 0);
        properties.put("passwordFileRestriction", passwordFileRestriction ? 1 : 0);

        // These two IDs link the policy row to its boundary and leak prevention rows, and both
        // become -1L when unset.
        properties.put("boundaryID", boundaryID != null ? boundaryID : -1L);
        properties.put("leakPreventionID", leakPreventionID != null ? leakPreventionID : -1L);

        return properties;
    }

    /**
     * Builds the corporate boundary row. isModify is unboxed, so it must not be null. When it is
     * false, the map also gets createdTime and createdUserID.
     */
    public HashMap<String, Object> fetchCorpBoundaryMap(Boolean isModify) {
        HashMap<String, Object> corpBoundaryMap = new HashMap<>();
        corpBoundaryMap.put("boundaryID", boundaryID != null ? boundaryID : -1L);

        // The string "none" is stored as null, so reading the map back through
        // populateCorpBoundary gives null rather than "none". Any other value, including null,
        // passes through unchanged.
        corpBoundaryMap.put("emailClient", emailClient != null && emailClient.equals("none") ? null : emailClient);
        // Each missing list becomes a fresh empty list of the matching element type, so readers of
        // the map can iterate it without a null check.
        corpBoundaryMap.put("emailDomains", emailDomains != null ? emailDomains : new ArrayList<EmailDomainBean>());
        corpBoundaryMap.put("webDomains", webDomains != null ? webDomains : new ArrayList<WebDomainBean>());
        corpBoundaryMap.put("browsers", browsers != null ? browsers : new ArrayList<Long>());
        corpBoundaryMap.put("products", products != null ? products : new ArrayList<Long>());
        corpBoundaryMap.put("devices", devices != null ? devices : new ArrayList<DeviceBean>());
        corpBoundaryMap.put("networkPrinters", networkPrinters != null ? networkPrinters : new ArrayList<NetworkPrinterBean>());
        // An empty string stands for no watermark text, and populateCorpBoundary turns "" back
        // into null. Unlike the fields around it, watermarkEnabled goes in as-is and may be null.
        corpBoundaryMap.put("watermarkText", watermarkText == null ? "" : watermarkText);
        corpBoundaryMap.put("watermarkEnabled", watermarkEnabled);

        // Timestamps and user IDs are read through the getters and stored with no -1 fallback, so
        // they are null if never set.
        corpBoundaryMap.put("modifiedTime", getModifiedTime());
        corpBoundaryMap.put("modifiedUserID", getModifiedUserID());
        if(!isModify) {
            // On a row built with isModify false, the creation time is copied from modifiedTime,
            // so both times start out equal; the creator comes from createdUserID.
            corpBoundaryMap.put("createdTime", getModifiedTime());
            corpBoundaryMap.put("createdUserID", getCreatedUserID());
        }
        return corpBoundaryMap;
    }

    /**
     * Builds the leak prevention row. Nulls become -1L, isModify is handled as in
     * fetchCorpBoundaryMap, and each of the four actions with an override flag is folded into a
     * single number.
     */
    public HashMap<String, Object> fetchLeakPreventionMap(Boolean isModify) {
        HashMap<String, Object> leakPreventionMap = new HashMap<>();
        leakPreventionMap.put("leakPreventionID", leakPreventionID != null ? leakPreventionID : -1L);
        // screenCaptureAction and fileAccessAction have no override flag, so apart from the null
        // default they pass through unchanged.
        leakPreventionMap.put("screenCaptureAction", screenCaptureAction != null ? screenCaptureAction : -1L);
        // Worked cases: emailAction 6 with emailBJOverride true gives 7; 6 with the flag false
        // gives 6; 5 gives 5 whatever the flag; null gives -1. The flag is unboxed only when the
        // action is 6, and then it must not be null. fileUploadAction, usbTransferAction and
        // printAction follow the same rule with their own flags.
        leakPreventionMap.put("emailAction", emailAction == null ? -1L : (emailAction == 6L && emailBJOverride ? 7L : emailAction));
        leakPreventionMap.put("fileAccessAction", fileAccessAction == null ? -1L : fileAccessAction);
        leakPreventionMap.put("fileUploadAction", fileUploadAction == null ? -1L : (fileUploadAction == 6L && fileUploadBJOverride ? 7L : fileUploadAction));
        leakPreventionMap.put("usbTransferAction", usbTransferAction == null ? -1L : (usbTransferAction == 6L && usbTransferBJOverride ? 7L : usbTransferAction));
        leakPreventionMap.put("printAction", printAction == null ? -1L : (printAction == 6L && printBJOverride ? 7L : printAction));

        leakPreventionMap.put("modifiedTime", getModifiedTime());
        leakPreventionMap.put("modifiedUserID", getModifiedUserID());
        if(!isModify) {
            leakPreventionMap.put("createdTime", getModifiedTime());
            leakPreventionMap.put("createdUserID", getCreatedUserID());
        }
        return leakPreventionMap;
    }

    /**
     * Reverses fetchCorpBoundaryMap by casting each entry straight into its field. Each entry must
     * hold exactly the expected type (Long, String, List or Boolean), or a ClassCastException is
     * thrown. A missing key sets its field to null, and the casts do not check list element types.
     */
    public void populateCorpBoundary(HashMap<String, Object> corpBoundaryMap) {
        boundaryID = (Long) corpBoundaryMap.get("boundaryID");
        emailClient = (String) corpBoundaryMap.get("emailClient");
        emailDomains = (List<EmailDomainBean>) corpBoundaryMap.get("emailDomains");
        webDomains = (List<WebDomainBean>) corpBoundaryMap.get("webDomains");
        browsers = (List<Long>) corpBoundaryMap.get("browsers");
        products = (List<Long>) corpBoundaryMap.get("products");
        devices = (List<DeviceBean>) corpBoundaryMap.get("devices");
        networkPrinters = (List<NetworkPrinterBean>) corpBoundaryMap.get("networkPrinters");
        // The map must have a non-null watermarkText entry, because a missing or null value throws
        // NullPointerException at toString. "" becomes null, reversing the default from
        // fetchCorpBoundaryMap; any other object is stored as its string form.
        watermarkText = corpBoundaryMap.get("watermarkText").toString().equals("") ? null : corpBoundaryMap.get("watermarkText").toString();
        watermarkEnabled = (Boolean) corpBoundaryMap.get("watermarkEnabled");
    }

    /**
     * Reverses fetchLeakPreventionMap. A stored 7 is split into action 6 plus a true override
     * flag; any other value leaves the flag as it was, which is false on a new bean. Each of the
     * four compared actions must be present and non-null, because the comparison with 7L unboxes
     * it. A -1 written for a null action reads back as -1, not null.
     */
    public void populateLeakPrevention(HashMap<String, Object> leakPreventionMap) {
        leakPreventionID = (Long) leakPreventionMap.get("leakPreventionID");
        screenCaptureAction = (Long) leakPreventionMap.get("screenCaptureAction");
        fileAccessAction = (Long) leakPreventionMap.get("fileAccessAction");

        emailAction = (Long) leakPreventionMap.get("emailAction");
        // Example: a map holding emailAction 7 leaves emailAction 6 and emailBJOverride true,
        // while a map holding 6 leaves emailAction 6 and emailBJOverride unchanged.
        if(emailAction == 7L) {
            emailAction = 6L;
            emailBJOverride = true;
        }
        fileUploadAction = (Long) leakPreventionMap.get("fileUploadAction");
        if(fileUploadAction == 7L) {
            fileUploadAction = 6L;
            fileUploadBJOverride = true;
        }
        usbTransferAction = (Long) leakPreventionMap.get("usbTransferAction");
        if(usbTransferAction == 7L) {
            usbTransferAction = 6L;
            usbTransferBJOverride = true;
        }
        printAction = (Long) leakPreventionMap.get("printAction");
        if(printAction == 7L) {
            printAction = 6L;
            printBJOverride = true;
        }
    }

    public Long getPolicyID() {
        return policyID;
    }

    public void setPolicyID(Long policyID) {
        this.policyID = policyID;
    }

    public String getPolicyName() {
        return policyName;
    }

    public void setPolicyName(String policyName) {
        this.policyName = policyName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Integer getActionType() {
        return actionType;
    }

    public void setActionType(Integer actionType) {
        this.actionType = actionType;
    }

    public Integer getPlatformID() {
        return platformID;
    }

    public void setPlatformID(Integer platformID) {
        this.platformID = platformID;
    }

    public String getPolicyType() {
        return policyType;
    }

    public void setPolicyType(String policyType) {
        this.policyType = policyType;
    }

    public Long getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(Long createdTime) {
        this.createdTime = createdTime;
    }

    public Long getModifiedTime() {
        return modifiedTime;
    }

    public void setModifiedTime(Long modifiedTime) {
        this.modifiedTime = modifiedTime;
    }

    public Long getCreatedUserID() {
        return createdUserID;
    }

    public void setCreatedUserID(Long createdUserID) {
        this.createdUserID = createdUserID;
    }

    public Long getModifiedUserID() {
        return modifiedUserID;
    }

    public void setModifiedUserID(Long modifiedUserID) {
        this.modifiedUserID = modifiedUserID;
    }

    public Long getResourceID() {
        return resourceID;
    }

    public void setResourceID(Long resourceID) {
        this.resourceID = resourceID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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

    /**
     * A null list is replaced on each call by a new empty list that is not stored back, so adding
     * to the returned list changes the bean only when the field was already set.
     */
    public List<FileExtensionBean> getContentFileExtensions() {
        return contentFileExtensions != null ? contentFileExtensions : new ArrayList<>();
    }

    public void setContentFileExtensions(List<FileExtensionBean> contentFileExtensions) {
        this.contentFileExtensions = contentFileExtensions;
    }

    /**
     * Unlike getContentFileExtensions, this returns null when the list is unset.
     */
    public List<Long> getClassificationIDs() {
        return classificationIDs;
    }

    public void setClassificationIDs(List<Long> classificationIDs) {
        this.classificationIDs = classificationIDs;
    }

    public Long getBoundaryID() {
        return boundaryID;
    }

    public void setBoundaryID(Long boundaryID) {
        this.boundaryID = boundaryID;
    }

    public String getEmailClient() {
        return emailClient;
    }

    public void setEmailClient(String emailClient) {
        this.emailClient = emailClient;
    }

    public List<EmailDomainBean> getEmailDomains() {
        return emailDomains;
    }

    public void setEmailDomains(List<EmailDomainBean> emailDomains) {
        this.emailDomains = emailDomains;
    }

    public List<WebDomainBean> getWebDomains() {
        return webDomains;
    }

    public void setWebDomains(List<WebDomainBean> webDomains) {
        this.webDomains = webDomains;
    }

    public List<Long> getBrowsers() {
        return browsers;
    }

    public void setBrowsers(List<Long> browsers) {
        this.browsers = browsers;
    }

    public List<Long> getProducts() {
        return products;
    }

    public void setProducts(List<Long> products) {
        this.products = products;
    }

    public List<DeviceBean> getDevices() {
        return devices;
    }

    public void setDevices(List<DeviceBean> devices) {
        this.devices = devices;
    }

    public List<NetworkPrinterBean> getNetworkPrinters() {
        return networkPrinters;
    }

    public void setNetworkPrinters(List<NetworkPrinterBean> networkPrinters) {
        this.networkPrinters = networkPrinters;
    }

    public String getWatermarkText() {
        return watermarkText;
    }

    public void setWatermarkText(String watermarkText) {
        this.watermarkText = watermarkText;
    }

    public Boolean getWatermarkEnabled() {
        return watermarkEnabled;
    }

    public void setWatermarkEnabled(Boolean watermarkEnabled) {
        this.watermarkEnabled = watermarkEnabled;
    }

    public Long getLeakPreventionID() {
        return leakPreventionID;
    }

    public void setLeakPreventionID(Long leakPreventionID) {
        this.leakPreventionID = leakPreventionID;
    }

    public Long getScreenCaptureAction() {
        return screenCaptureAction;
    }

    public void setScreenCaptureAction(Long screenCaptureAction) {
        this.screenCaptureAction = screenCaptureAction;
    }

    public Long getEmailAction() {
        return emailAction;
    }

    public void setEmailAction(Long emailAction) {
        this.emailAction = emailAction;
    }

    public Boolean getEmailBJOverride() {
        return emailBJOverride;
    }

    public void setEmailBJOverride(Boolean emailBJOverride) {
        this.emailBJOverride = emailBJOverride;
    }

    public Long getFileAccessAction() {
        return fileAccessAction;
    }

    public void setFileAccessAction(Long fileAccessAction) {
        this.fileAccessAction = fileAccessAction;
    }

    public Long getFileUploadAction() {
        return fileUploadAction;
    }

    public void setFileUploadAction(Long fileUploadAction) {
        this.fileUploadAction = fileUploadAction;
    }

    public Boolean getFileUploadBJOverride() {
        return fileUploadBJOverride;
    }

    public void setFileUploadBJOverride(Boolean fileUploadBJOverride) {
        this.fileUploadBJOverride = fileUploadBJOverride;
    }

    public Long getUsbTransferAction() {
        return usbTransferAction;
    }

    public void setUsbTransferAction(Long usbTransferAction) {
        this.usbTransferAction = usbTransferAction;
    }

    public Boolean getUsbTransferBJOverride() {
        return usbTransferBJOverride;
    }

    public void setUsbTransferBJOverride(Boolean usbTransferBJOverride) {
        this.usbTransferBJOverride = usbTransferBJOverride;
    }

    public Long getPrintAction() {
        return printAction;
    }

    public void setPrintAction(Long printAction) {
        this.printAction = printAction;
    }

    public Boolean getPrintBJOverride() {
        return printBJOverride;
    }

    public void setPrintBJOverride(Boolean printBJOverride) {
        this.printBJOverride = printBJOverride;
    }

    public Boolean getPreviewPaneRestriction() {
        return previewPaneRestriction;
    }

    public void setPreviewPaneRestriction(Boolean previewPaneRestriction) {
        this.previewPaneRestriction = previewPaneRestriction;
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
