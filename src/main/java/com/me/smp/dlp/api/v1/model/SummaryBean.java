/*
 * Carries the summary of a data loss prevention policy for one custom group: group audit data,
 * incident and computer counts, per-channel action codes and override flags, allow lists and
 * category rules. The constructor fills every list with an empty ArrayList, sets the four
 * business-justification override flags to false and deployment progress to 0, so a fresh bean has
 * no null lists or counters. fetchMap exports only the five counters as a name-to-value map; every
 * other field leaves through its getter or through Jackson, which wraps the bean under a "summary"
 * key.
 */
package com.me.smp.dlp.api.v1.model;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.me.smp.dlp.api.v1.model.helpermodel.CategorySummaryResBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@JsonTypeName("summary")
@JsonTypeInfo(include = JsonTypeInfo.As.WRAPPER_OBJECT, use = JsonTypeInfo.Id.NAME)
public class SummaryBean
{
	/**
	 * The custom group's identity and audit fields have no default, so each stays null until its
	 * setter is called.
	 */
	private String customGroupName;
	private Long resourceID;
	private String cgCreatedBy;
	private String cgLastModifiedBy;
	private Long cgLastModifiedTime;
	private Long policyLastModifiedTime;
	/**
	 * Null at declaration but set to 0 by the constructor, so it is null only if
	 * setDeploymentProgress(null) is called.
	 */
	private Integer deploymentProgress;
	/**
	 * These three counters and computers start at 0 at declaration, so fetchMap reports 0 for any
	 * that are never set.
	 */
	private Integer dataClassificationFalsePositive=0;
	private Integer corporateBoundaryFalsePositive=0;
	private Integer businessJustificationOverrides=0;
	private Integer computers=0;
	/**
	 * These three flags and the five restriction flags further down have no default and stay null
	 * until set, unlike the four BJ override flags.
	 */
	private Boolean autoClassify;
	private Boolean autoOverride;
	private Boolean mailNotify;
	/**
	 * Action values are Long codes with no default; each stays null until set and is stored as
	 * given, with no range check.
	 */
	private Long screenCaptureAction;
	private Long emailAction;
	/**
	 * This and the other three BJ override flags start as false from the constructor rather than
	 * null.
	 */
	private Boolean emailBJOverride;
	private Long fileUploadAction;
	private Boolean fileUploadBJOverride;
	private Long usbTransferAction;
	private Boolean usbTransferBJOverride;
	private Long printAction;
	private Boolean printBJOverride;
	private Long fileAccessAction;
	/**
	 * Each list starts as an empty ArrayList; a setter swaps in the caller's list as is, which may
	 * be null, so code that adds to a getter's result cannot rely on the constructor's list.
	 */
	private List<String> emailClients;
	private List<String> webDomains;
	private List<String> emailDomains;
	private List<String> webBrowsers;
	private List<String> networkPrinters;
	private List<String> externalStorageDevices;
	private List<String> workApplications;
	private List<String> usbPrinters;
	private String watermarkText;
	/**
	 * Holds helpermodel category summaries and starts as an empty ArrayList, like the string lists
	 * above.
	 */
	private List<CategorySummaryResBean> categoryRules;
	private List<String> fileExtensionList;
	private Boolean previewPaneRestriction;
	private Boolean guestBrowserRestriction;
	private Boolean incognitoBrowserRestriction;
	private Boolean clipboardRestriction;
	private Boolean passwordFileRestriction;

	/**
	 * Any field not set here or at its declaration, such as autoClassify, watermarkText or the
	 * action codes, starts null.
	 */
	public SummaryBean()
	{
		this.deploymentProgress = 0;
		this.webDomains = new ArrayList<>();
		this.emailDomains = new ArrayList<>();
		this.networkPrinters = new ArrayList<>();
		this.emailClients = new ArrayList<>();
		this.webBrowsers = new ArrayList<>();
		this.externalStorageDevices = new ArrayList<>();
		this.categoryRules = new ArrayList<>();
		this.workApplications = new ArrayList<>();
		this.usbPrinters = new ArrayList<>();
		this.fileExtensionList = new ArrayList<>();
		this.emailBJOverride = false;
		this.fileUploadBJOverride = false;
		this.usbTransferBJOverride = false;
		this.printBJOverride = false;
	}

	/**
	 * Builds a new map on each call, so changing it does not touch the bean; keys equal the field
	 * names. Example: a new bean after setComputers(12) gives computers 12, deploymentProgress 0
	 * and 0 for the other three; a counter set to null appears as a null value, which HashMap
	 * allows.
	 */
	public HashMap<String, Object> fetchMap()
	{
		HashMap<String, Object> properties = new HashMap<>();
		properties.put("dataClassificationFalsePositive", this.dataClassificationFalsePositive);
		properties.put("corporateBoundaryFalsePositive", this.corporateBoundaryFalsePositive);
		properties.put("businessJustificationOverrides", this.businessJustificationOverrides);
		properties.put("computers", this.computers);
		properties.put("deploymentProgress", this.deploymentProgress);
		return properties;
	}

	public String getCustomGroupName()
	{
		return customGroupName;
	}

	public void setCustomGroupName(String customGroupName)
	{
		this.customGroupName = customGroupName;
	}

	public Long getResourceID()
	{
		return resourceID;
	}

	public void setResourceID(Long resourceID)
	{
		this.resourceID = resourceID;
	}

	public String getCgCreatedBy()
	{
		return cgCreatedBy;
	}

	public void setCgCreatedBy(String cgCreatedBy)
	{
		this.cgCreatedBy = cgCreatedBy;
	}

	public String getCgLastModifiedBy()
	{
		return cgLastModifiedBy;
	}

	public void setCgLastModifiedBy(String cgLastModifiedBy)
	{
		this.cgLastModifiedBy = cgLastModifiedBy;
	}

	public Long getCgLastModifiedTime()
	{
		return cgLastModifiedTime;
	}

	public void setCgLastModifiedTime(Long cgLastModifiedTime)
	{
		this.cgLastModifiedTime = cgLastModifiedTime;
	}

	public Long getPolicyLastModifiedTime()
	{
		return policyLastModifiedTime;
	}

	public void setPolicyLastModifiedTime(Long policyLastModifiedTime)
	{
		this.policyLastModifiedTime = policyLastModifiedTime;
	}

	public Integer getDeploymentProgress()
	{
		return deploymentProgress;
	}

	/**
	 * Overwrites the constructor's 0; the value is not checked against any range.
	 */
	public void setDeploymentProgress(Integer deploymentProgress)
	{
		this.deploymentProgress = deploymentProgress;
	}

	public Integer getDataClassificationFalsePositive()
	{
		return dataClassificationFalsePositive;
	}

	public void setDataClassificationFalsePositive(Integer dataClassificationFalsePositive)
	{
		this.dataClassificationFalsePositive = dataClassificationFalsePositive;
	}

	public Integer getCorporateBoundaryFalsePositive()
	{
		return corporateBoundaryFalsePositive;
	}

	public void setCorporateBoundaryFalsePositive(Integer corporateBoundaryFalsePositive)
	{
		this.corporateBoundaryFalsePositive = corporateBoundaryFalsePositive;
	}

	public Integer getBusinessJustificationOverrides()
	{
		return businessJustificationOverrides;
	}

	public void setBusinessJustificationOverrides(Integer businessJustificationOverrides)
	{
		this.businessJustificationOverrides = businessJustificationOverrides;
	}

	public Integer getComputers()
	{
		return computers;
	}

	public void setComputers(Integer computers)
	{
		this.computers = computers;
	}

	public Boolean getAutoClassify()
	{
		return autoClassify;
	}

	public void setAutoClassify(Boolean autoClassify)
	{
		this.autoClassify = autoClassify;
	}

	public Boolean getAutoOverride()
	{
		return autoOverride;
	}

	public void setAutoOverride(Boolean autoOverride)
	{
		this.autoOverride = autoOverride;
	}

	public Boolean getMailNotify()
	{
		return mailNotify;
	}

	public void setMailNotify(Boolean mailNotify)
	{
		this.mailNotify = mailNotify;
	}

	public Long getScreenCaptureAction()
	{
		return screenCaptureAction;
	}

	public void setScreenCaptureAction(Long screenCaptureAction)
	{
		this.screenCaptureAction = screenCaptureAction;
	}

	public Long getEmailAction()
	{
		return emailAction;
	}

	public void setEmailAction(Long emailAction)
	{
		this.emailAction = emailAction;
	}

	public Long getFileUploadAction()
	{
		return fileUploadAction;
	}

	public void setFileUploadAction(Long fileUploadAction)
	{
		this.fileUploadAction = fileUploadAction;
	}

	public Long getUsbTransferAction()
	{
		return usbTransferAction;
	}

	public void setUsbTransferAction(Long usbTransferAction)
	{
		this.usbTransferAction = usbTransferAction;
	}

	public Long getPrintAction()
	{
		return printAction;
	}

	public void setPrintAction(Long printAction)
	{
		this.printAction = printAction;
	}

	public Long getFileAccessAction()
	{
		return fileAccessAction;
	}

	public void setFileAccessAction(Long fileAccessAction)
	{
		this.fileAccessAction = fileAccessAction;
	}

	/**
	 * Returns the stored list itself, not a copy, so adding to it changes the bean.
	 */
	public List<String> getEmailClients()
	{
		return emailClients;
	}

	/**
	 * Replaces the list reference; passing null makes getEmailClients return null.
	 */
	public void setEmailClients(List<String> emailClients)
	{
		this.emailClients = emailClients;
	}

	public List<String> getWebDomains()
	{
		return webDomains;
	}

	public void setWebDomains(List<String> webDomains)
	{
		this.webDomains = webDomains;
	}

	public List<String> getEmailDomains()
	{
		return emailDomains;
	}

	public void setEmailDomains(List<String> emailDomains)
	{
		this.emailDomains = emailDomains;
	}

	public List<String> getWebBrowsers()
	{
		return webBrowsers;
	}

	public void setWebBrowsers(List<String> webBrowsers)
	{
		this.webBrowsers = webBrowsers;
	}

	public List<String> getNetworkPrinters()
	{
		return networkPrinters;
	}

	public void setNetworkPrinters(List<String> networkPrinters)
	{
		this.networkPrinters = networkPrinters;
	}

	public List<String> getExternalStorageDevices()
	{
		return externalStorageDevices;
	}

	public void setExternalStorageDevices(List<String> externalStorageDevices)
	{
		this.externalStorageDevices = externalStorageDevices;
	}

	public List<String> getWorkApplications()
	{
		return workApplications;
	}

	public void setWorkApplications(List<String> workApplications)
	{
		this.workApplications = workApplications;
	}

	public List<String> getUsbPrinters()
	{
		return usbPrinters;
	}

	public void setUsbPrinters(List<String> usbPrinters)
	{
		this.usbPrinters = usbPrinters;
	}

	public String getWatermarkText()
	{
		return watermarkText;
	}

	public void setWatermarkText(String watermarkText)
	{
		this.watermarkText = watermarkText;
	}

	/**
	 * Returns the live list, so changes through it show in later reads and in serialization.
	 */
	public List<CategorySummaryResBean> getCategoryRules()
	{
		return categoryRules;
	}

	public void setCategoryRules(List<CategorySummaryResBean> categoryRules)
	{
		this.categoryRules = categoryRules;
	}

	public List<String> getFileExtensionList()
	{
		return fileExtensionList;
	}

	public void setFileExtensionList(List<String> fileExtensionList)
	{
		this.fileExtensionList = fileExtensionList;
	}

	/**
	 * Returns false on a new bean, not null, because the constructor sets it.
	 */
	public Boolean getEmailBJOverride()
	{
		return emailBJOverride;
	}

	public void setEmailBJOverride(Boolean emailBJOverride)
	{
		this.emailBJOverride = emailBJOverride;
	}

	public Boolean getFileUploadBJOverride()
	{
		return fileUploadBJOverride;
	}

	public void setFileUploadBJOverride(Boolean fileUploadBJOverride)
	{
		this.fileUploadBJOverride = fileUploadBJOverride;
	}

	public Boolean getUsbTransferBJOverride()
	{
		return usbTransferBJOverride;
	}

	public void setUsbTransferBJOverride(Boolean usbTransferBJOverride)
	{
		this.usbTransferBJOverride = usbTransferBJOverride;
	}

	public Boolean getPrintBJOverride()
	{
		return printBJOverride;
	}

	public void setPrintBJOverride(Boolean printBJOverride)
	{
		this.printBJOverride = printBJOverride;
	}

	/**
	 * Returns null until set, since neither the declaration nor the constructor gives it a value.
	 */
	public Boolean getPreviewPaneRestriction()
	{
		return previewPaneRestriction;
	}

	public void setPreviewPaneRestriction(Boolean previewPaneRestriction)
	{
		this.previewPaneRestriction = previewPaneRestriction;
	}

	public Boolean getGuestBrowserRestriction()
	{
		return guestBrowserRestriction;
	}

	public void setGuestBrowserRestriction(Boolean guestBrowserRestriction)
	{
		this.guestBrowserRestriction = guestBrowserRestriction;
	}

	public Boolean getIncognitoBrowserRestriction()
	{
		return incognitoBrowserRestriction;
	}

	public void setIncognitoBrowserRestriction(Boolean incognitoBrowserRestriction)
	{
		this.incognitoBrowserRestriction = incognitoBrowserRestriction;
	}

	public Boolean getClipboardRestriction()
	{
		return clipboardRestriction;
	}

	public void setClipboardRestriction(Boolean clipboardRestriction)
	{
		this.clipboardRestriction = clipboardRestriction;
	}

	public Boolean getPasswordFileRestriction()
	{
		return passwordFileRestriction;
	}

	/**
	 * Stores the value as given; null is accepted and leaves the flag unset.
	 */
	public void setPasswordFileRestriction(Boolean passwordFileRestriction)
	{
		this.passwordFileRestriction = passwordFileRestriction;
	}


}
