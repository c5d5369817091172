/*
 * Builds data-loss-prevention summaries in two shapes: a SummaryBean for a custom group and the
 * DLP policy tied to it, and a DetailedResourceSummaryBean for one computer. The group path checks
 * that the group exists, then fills in event counts, corporate boundary lists, email and watermark
 * settings, deployment progress, leak-prevention actions, data rules and policy toggles. The
 * computer path fills in machine facts first, then policy toggles, leak-prevention actions and
 * data categories from one resource summary DataObject, and last the boundary lists fetched by
 * resource ID. Both paths report action 7 as action 6 with an override flag set. Both also keep
 * predefined rules under their category and pool every other rule into one "Custom Rules" entry.
 */
package com.me.smp.dlp.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.smp.common.collections.SMPPolicyDataProvider;
import com.me.smp.common.dataprovider.ResourceDataProvider;
import com.me.smp.common.util.SMPResourceUtil;
import com.me.smp.dlp.api.v1.model.DetailedResourceSummaryBean;
import com.me.smp.dlp.api.v1.model.DeviceBean;
import com.me.smp.dlp.api.v1.model.EmailDomainBean;
import com.me.smp.dlp.api.v1.model.NetworkPrinterBean;
import com.me.smp.dlp.api.v1.model.ProductBean;
import com.me.smp.dlp.api.v1.model.SummaryBean;
import com.me.smp.dlp.api.v1.model.WebDomainBean;
import com.me.smp.dlp.api.v1.model.helpermodel.CategorySummaryResBean;
import com.me.smp.dlp.api.v1.model.helpermodel.DataRuleBean;
import com.me.smp.dlp.core.constants.DlpConstants;
import com.me.smp.dlp.core.constants.DlpFalsePositiveConstants;
import com.me.smp.dlp.core.util.CorpBoundaryFPUtil;
import com.me.smp.dlp.core.util.CorpBoundaryUtil;
import com.me.smp.dlp.core.util.DataClassificationFPUtil;
import com.me.smp.dlp.core.util.DlpCGResourceUtil;
import com.me.smp.dlp.core.util.DlpCommonUtil;
import com.me.smp.dlp.core.util.DlpDeploymentSummaryUtil;
import com.me.smp.dlp.core.util.DlpPolicyUtil;
import com.me.smp.dlp.core.util.DlpResourcePolicyUtil;
import com.me.smp.dlp.core.util.FalsePositiveUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DlpSummaryService {
	
	private static Logger logger = Logger.getLogger("DataLossPreventionLogger");
	
	/**
	 * Holds the instance that getInstance creates on its first call and returns on every later
	 * call.
	 */
	private static DlpSummaryService dlpSummaryService;
	
	/**
	 * Put into every SEVERE log message, together with the method name, so each entry names both
	 * the class and the method.
	 */
	private String sourceClass = getClass().getName();
	
	/**
	 * Creates the instance when none exists yet; otherwise returns the one already stored.
	 */
	public static DlpSummaryService getInstance() {

		if (dlpSummaryService == null) {
			dlpSummaryService = new DlpSummaryService();
		}
		return dlpSummaryService;
	}

	
	/**
	 * Writes the group's counts and identity into summaryBean: both false-positive counts, the
	 * business-justification override count, the member count, the group name, and the group ID as
	 * the resource ID. The caller runs this only after it has confirmed that the group detail
	 * DataObject is not empty.
	 */
	private void getEventReportSummary(Long customerID, Long customGroupID, SummaryBean summaryBean) throws Exception{
		// The group's category ID is needed to resolve the group's member computers on the
		// supported DLP platforms.
		int cgCategoryID = ResourceDataProvider.getInstance().getCGCategoryID(customGroupID, customerID);
		List <Long> resources = SMPResourceUtil.getInstance()
				.getComputersForCG(customGroupID, cgCategoryID, Arrays.asList(DlpConstants.DLP_SUPPORTED_PLATFORM), customerID);
		Integer dataClassificationFalsePositive = DataClassificationFPUtil.getInstance().getDataClassFPCount(customGroupID);
		Integer corporateBoundaryFalsePositive = CorpBoundaryFPUtil.getInstance().getCorpBoundFPCount(customGroupID);
		// Starts at 0 and is replaced only when the computer lookup returns a non-null list, so a
		// null list leaves the override count at 0.
		Integer overRideAudit = 0;
		if(resources != null) {
			overRideAudit = FalsePositiveUtil.getInstance().getOverRideCount(customGroupID,customerID).intValue();
		}
		summaryBean.setBusinessJustificationOverrides(overRideAudit);
		String customGroupName = SMPResourceUtil.getInstance().getGroupName(customGroupID);
		summaryBean.setComputers(DlpDeploymentSummaryUtil.getInstance().getCGMemberCount(customGroupID));
		summaryBean.setCorporateBoundaryFalsePositive(corporateBoundaryFalsePositive);
		summaryBean.setDataClassificationFalsePositive(dataClassificationFalsePositive);
		summaryBean.setCustomGroupName(customGroupName);
		summaryBean.setResourceID(customGroupID);
	}
	
	/**
	 * Returns a filled SummaryBean for the group, or throws an Exception when the group detail
	 * DataObject is null or empty. The corporate boundary used for every boundary list is the
	 * first ID derived from the group's "DataLossPrevention" policies. The CorporateBoundary and
	 * Policy rows of one leak-prevention DataObject supply the email client, the watermark, the
	 * policy ID and the modified time. That policy ID then drives both the deployment progress
	 * figure and the data-rule lookup.
	 */
	public SummaryBean getSummaryDetails(Long customGroupID, Long customerID) throws Exception {
		SummaryBean summaryBean = new SummaryBean();
		DataObject cgSummaryDO = DlpDeploymentSummaryUtil.getInstance().getCustomGroupDetailDO(
				Collections.singletonList(customGroupID));
		if(cgSummaryDO != null && !cgSummaryDO.isEmpty()) {
			this.getEventReportSummary(customerID, customGroupID, summaryBean);
			// The Resource row's DB_UPDATED_TIME is later reported as the group's last modified
			// time.
			Row cgCommentRow = cgSummaryDO.getFirstRow("Resource");
			Long cgUpdatedTime = (Long) cgCommentRow.get("DB_UPDATED_TIME");
			Row cgExtnRow = cgSummaryDO.getFirstRow("CustomGroupExtn");
			// The creator and last-modifier user IDs come from CustomGroupExtn and are turned into
			// user names just below.
			Long cgCreatedBy = (Long) cgExtnRow.get("CREATED_BY");
			Long lastModifiesBy = (Long) cgExtnRow.get("LAST_MODIFIED_BY");
			String cgCreatedUserName = DMUserHandler.getUserNameFromUserID(cgCreatedBy);
			String cgModifiesUserName = DMUserHandler.getUserNameFromUserID(lastModifiesBy);
			// Copies the policy IDs into a new ArrayList before they are passed to the boundary-ID
			// and leak-prevention lookups.
			List<Long> policyIds = new ArrayList<Long>(SMPPolicyDataProvider.getInstance().getPolicyIDAssociatedToGroup(customGroupID, "DataLossPrevention"));
			// Only the first boundary ID in the returned list is used for all the boundary lookups
			// that follow.
			Long corpBoundaryId = (Long) DlpPolicyUtil.getInstance().getCorpBoundaryIDs(policyIds).get(0);
		
			// Corporate Boundary Details
			List<WebDomainBean> webDomains = com.me.smp.dlp.api.v1.service.CorpBoundaryService.getInstance().getWebDomains(customerID, corpBoundaryId);
			List<String> associated = new ArrayList<>();
			// Only the domain value of each web domain bean is kept for the summary.
			for(WebDomainBean bean : webDomains){
				associated.add(bean.getWebdomainVal());
			}
			summaryBean.setWebDomains(associated);
			
			 List<DeviceBean> devices = com.me.smp.dlp.api.v1.service.CorpBoundaryService.getInstance().getDevices(customerID,corpBoundaryId,null);
			 List<String> deviceList = new ArrayList<String>();
			 List<String> usbPrintersList = new ArrayList<String>();
			 // Sorts each device by type ID: a device whose type is in ONLY_DEVICES goes to the
			 // external storage list, and every other type goes to the USB printers list.
			 for(DeviceBean bean : devices){
				 if(DlpFalsePositiveConstants.ONLY_DEVICES.contains(bean.getDeviceTypeID())){
					deviceList.add(bean.getDeviceInstancePath()); 
				 }
				 else{
					 usbPrintersList.add(bean.getDeviceInstancePath());
				 }
			 }
			 summaryBean.setExternalStorageDevices(deviceList);
			 summaryBean.setUsbPrinters(usbPrintersList);
			 
			 List<NetworkPrinterBean> networkPrinters = com.me.smp.dlp.api.v1.service.CorpBoundaryService.getInstance().getNetworkPrinter(null,corpBoundaryId);
			 // A fresh list is assigned to associated each time, so the lists already handed to
			 // the bean are not changed by the loops that follow.
			 associated = new ArrayList<>();
			 for(NetworkPrinterBean i : networkPrinters){
				associated.add(i.getPrinterName());
			 }
			 summaryBean.setNetworkPrinters(associated);
			 
			 List<ProductBean> products = com.me.smp.dlp.api.v1.service.CorpBoundaryService.getInstance().getProducts(null,corpBoundaryId);
			 associated = new ArrayList<>();
			 for(ProductBean i : products){
				 associated.add(i.getProductName());
			 }
			 summaryBean.setWorkApplications(associated);
			 
			 associated = new ArrayList<>();
			 DataObject browsersDO = CorpBoundaryUtil.getInstance().getDLPBrowsers(corpBoundaryId,null);
			 // Browser names are read straight from the DLPBrowsers rows rather than through a
			 // bean list.
			 Iterator itr = browsersDO.getRows("DLPBrowsers");
			 while(itr.hasNext()) {
				 Row row = (Row) itr.next();
				 associated.add((String) row.get("BROWSER_NAME"));
			 }
			 summaryBean.setWebBrowsers(associated);
			 
			 //Corporate Email Details
			 DataObject corpBoundaryLeakPreventionDO = DlpDeploymentSummaryUtil.getInstance().getCorpBoundaryLeakPreventionDO(policyIds);
			 Row corpBoundaryRow = corpBoundaryLeakPreventionDO.getFirstRow("CorporateBoundary");
			 String emailClient = (String) corpBoundaryRow.get("CORPORATE_EMAIL");
			 // Email clients stay unset when CORPORATE_EMAIL is null; otherwise the bean gets a
			 // list holding that one value.
			 if(emailClient != null) {
				 summaryBean.setEmailClients(Collections.singletonList(emailClient));
			 }
			 
			 String watermarkText = (String) corpBoundaryRow.get("WATERMARK_TEXT");
			 // The watermark is set only when the text is neither null nor empty.
			 if(watermarkText != null && !watermarkText.isEmpty()) {
				 summaryBean.setWatermarkText(watermarkText);
			 }
			 
			 List<EmailDomainBean> emailDomainBeans = CorpBoundaryService.getInstance().getEmailDomains(null,corpBoundaryId);
			 associated = new ArrayList<>();
			 for(EmailDomainBean emailDomain : emailDomainBeans){
				 associated.add(emailDomain.getEmailDomainVal());
			 }
			 summaryBean.setEmailDomains(associated);
			 
			 
			 // The Policy row from the same DataObject supplies the modified time and the policy
			 // ID that the progress and rule lookups use.
			 Row policyRow = corpBoundaryLeakPreventionDO.getFirstRow("Policy");
			 Long policyModifiedTime = (Long) policyRow.get("MODIFIED_TIME");
			 Long policyID = (Long)policyRow.get("POLICY_ID");
			 
			 // Progress is the deployed count times 100, divided by the member count, with integer
			 // division. For example, 7 deployed out of 9 members gives 700 / 9 = 77. A member
			 // count of 0, or a deployed count of 0, gives 0.
			 int total = DlpDeploymentSummaryUtil.getInstance().getCGMemberCount(customGroupID);
			 Integer progress;
			 if(total == 0) {
				 progress = 0;
			 }else {
				 int success = DlpDeploymentSummaryUtil.getInstance().getPolicyDeployedCompCount(policyID);
				 if(success == 0) {
					 progress = 0;
				 }else {
					 progress = (success * 100) / total;
				 }
			}
			 
			 this.getLekPreventionDetails(corpBoundaryLeakPreventionDO, summaryBean);
			 // The rules DataObject is fetched for this single policy and feeds both
			 // getDataToProtectDetails and getSettings.
			 DataObject rulesDO = DlpDeploymentSummaryUtil.getInstance().getDataRuleDetails(Collections.singletonList(policyID));
			 this.getDataToProtectDetails(rulesDO, summaryBean);
			 this.getSettings(rulesDO, summaryBean);
			 summaryBean.setPolicyLastModifiedTime(policyModifiedTime);
			 summaryBean.setCgCreatedBy(cgCreatedUserName);
			 summaryBean.setCgLastModifiedBy(cgModifiesUserName);
			 summaryBean.setDeploymentProgress(progress);
			 summaryBean.setCgLastModifiedTime(cgUpdatedTime);
		}else {
			throw new Exception("Invalid Custom Group for DLP");
		}
		
		return summaryBean;
	}
	
	/**
	 * Sets each policy toggle to true only when its column equals DlpConstants.ENABLE. The toggles
	 * come from the first DLPPolicyDetails row, and when that row is missing they are left
	 * untouched. The file extension list is set in either case, from the EXTENSION_VALUE column of
	 * the DLPFileExtensions rows.
	 */
	private void getSettings(DataObject dataObject, SummaryBean summaryBean) throws DataAccessException {
		Iterator fileExtItr = dataObject.getRows("DLPFileExtensions");
		Row policyRow = dataObject.getFirstRow("DLPPolicyDetails");
		if(policyRow != null) {
			// equals is called on the column value itself, so each toggle relies on the row
			// holding a value for that column.
			summaryBean.setAutoClassify((policyRow.get("AUTO_CLASSIFY").equals(DlpConstants.ENABLE)));
			summaryBean.setAutoOverride((policyRow.get("AUTO_OVERRIDE").equals(DlpConstants.ENABLE)));
			summaryBean.setMailNotify((policyRow.get("MAIL_NOTIFY").equals(DlpConstants.ENABLE)));
			
			summaryBean.setPreviewPaneRestriction((policyRow.get("PREVIEW_PANE_RESTRICTION").equals(DlpConstants.ENABLE)));
			summaryBean.setGuestBrowserRestriction((policyRow.get("GUEST_BROWSER_RESTRICTION").equals(DlpConstants.ENABLE)));
			summaryBean.setIncognitoBrowserRestriction((policyRow.get("INCOGNITO_BROWSER_RESTRICTION").equals(DlpConstants.ENABLE)));
			
			summaryBean.setClipboardRestriction((policyRow.get("CLIPBOARD_RESTRICTION").equals(DlpConstants.ENABLE)));
			summaryBean.setPasswordFileRestriction((policyRow.get("PASSWORD_FILE_RESTRICTION").equals(DlpConstants.ENABLE)));
		}
		summaryBean.setFileExtensionList(DBUtil.getColumnValuesAsList(fileExtItr, "EXTENSION_VALUE"));
	}
	
	/**
	 * Groups the policy's data rules for the summary. For each DataCategory row, the rule IDs are
	 * found through DataCategoryToRuleRel and each rule is looked up in DataRules. Predefined
	 * rules stay under their category, and all other rules from every category are pooled
	 * together. For example, category A with P1 (predefined) and C1 (custom), plus category B with
	 * only C2, gives [A:[P1], Custom Rules:[C1, C2]].
	 */
	private void getDataToProtectDetails(DataObject dataObject, SummaryBean summaryBean) throws DataAccessException {
		List<CategorySummaryResBean> categoryRules = new ArrayList<>();
		List<DataRuleBean> customRuleList=new ArrayList<>();
		Iterator dataCatItr = dataObject.getRows("DataCategory");
		while(dataCatItr.hasNext()) {
			CategorySummaryResBean categorySummaryResBean = new CategorySummaryResBean();
			Row dataCatRow = (Row) dataCatItr.next();
			String catName = (String) dataCatRow.get("DATACATEGORY_NAME");
			categorySummaryResBean.setCategoryName(catName);
			Long dataCatID = (Long) dataCatRow.get("DATACATEGORY_ID");
			// Selects the relation rows that carry the current category's ID.
			Criteria dataCatRuleCri = new Criteria(new Column("DataCategoryToRuleRel", "DATACATEGORY_ID"), dataCatID, 0);
			Iterator relItr = dataObject.getRows("DataCategoryToRuleRel", dataCatRuleCri);
			List<DataRuleBean> dataRuleNameList = new ArrayList<>();
			while(relItr.hasNext()) {
				DataRuleBean dataRuleBean = new DataRuleBean();
				Row relRow = (Row) relItr.next();
				Long ruleID = (Long) relRow.get("DATARULE_ID");
				Criteria ruleCri = new Criteria(new Column("DataRules", "DATARULE_ID"), ruleID, 0);
				Row ruleRow = dataObject.getRow("DataRules",ruleCri);
				String ruleName;
				// A rule ID with no matching DataRules row is skipped and does not appear in
				// either list.
				if(ruleRow != null) {
					ruleName = (String) ruleRow.get("DATARULE_NAME");
					dataRuleBean.setRuleId(ruleID);
					dataRuleBean.setRuleName(ruleName);
					// The rule is predefined when its RULE_TYPE integer equals
					// PRE_DEFINED_RULE_TYPE; every other type counts as custom.
					if(((Integer)ruleRow.get("RULE_TYPE")).intValue() == DlpConstants.PRE_DEFINED_RULE_TYPE.intValue()) {
						dataRuleNameList.add(dataRuleBean);
					}else {
						customRuleList.add(dataRuleBean);
					}
				}
			}
			// A category is listed only if it has at least one predefined rule, so a category
			// holding only custom rules does not appear under its own name.
			if(!dataRuleNameList.isEmpty()){
				categorySummaryResBean.setRuleList(dataRuleNameList);
				categoryRules.add(categorySummaryResBean);
			}
		}
		// The pooled custom rules go last, as a single entry named "Custom Rules", and only when
		// at least one exists.
		if(!customRuleList.isEmpty()){
			CategorySummaryResBean customCategory =new CategorySummaryResBean();
			customCategory.setCategoryName("Custom Rules");
			customCategory.setRuleList(customRuleList);
			categoryRules.add(customCategory);
		}
		summaryBean.setCategoryRules(categoryRules);	
	}
	
	/**
	 * Copies the actions from the first LeakPrevention row, using fixed defaults when a column is
	 * null: 10 for email, 9 for screen capture, and 8 for upload, USB, print and file access. For
	 * email, upload, USB and print, a value of 7 is stored as 6 with the matching override flag
	 * set to true; any other value is stored as is with the flag false. For example, a USB_ACTION
	 * of 7 gives 6 with override true, and a null USB_ACTION gives 8 with override false.
	 */
	private void getLekPreventionDetails(DataObject dataObject, SummaryBean summaryBean) throws DataAccessException {
		Row leakPreventionRow = dataObject.getFirstRow("LeakPrevention");
		// Because each comparison with 7L below has a primitive on one side, the Long is unboxed
		// and compared by value; the defaults here keep those values non-null.
		Long emailAction = (leakPreventionRow.get("EMAIL_ACTION") != null) ? (Long)leakPreventionRow.get("EMAIL_ACTION") : 10L;
		Long fileUploadAction = (leakPreventionRow.get("FILE_UPLOAD_ACTION") != null) ? (Long)leakPreventionRow.get("FILE_UPLOAD_ACTION") : 8L;
		Long usbTransferAction = (leakPreventionRow.get("USB_ACTION") != null) ? (Long)leakPreventionRow.get("USB_ACTION") : 8L;
		Long filePrintAction = (leakPreventionRow.get("PRINT_ACTION") != null) ? (Long)leakPreventionRow.get("PRINT_ACTION") : 8L;
		
		summaryBean.setScreenCaptureAction((leakPreventionRow.get("SCREEN_CAPTURE_ACTION") != null) ? (Long)leakPreventionRow.get("SCREEN_CAPTURE_ACTION") : 9L);
		summaryBean.setFileAccessAction((leakPreventionRow.get("FILE_ACCESS_ACTION") != null) ? (Long)leakPreventionRow.get("FILE_ACCESS_ACTION") : 8L);
		
		summaryBean.setPrintAction(filePrintAction);
		
		// Action 7 is reported as action 6 with the business-justification override flag set
		if(emailAction == 7L){
			summaryBean.setEmailAction(6L);
			summaryBean.setEmailBJOverride(true);
		}
		else{
			summaryBean.setEmailAction(emailAction);
			summaryBean.setEmailBJOverride(false);
		}
		
		if(fileUploadAction == 7L){
			summaryBean.setFileUploadAction(6L);
			summaryBean.setFileUploadBJOverride(true);
		}
		else{
			summaryBean.setFileUploadAction(fileUploadAction);
			summaryBean.setFileUploadBJOverride(false);
		}
		
		if(usbTransferAction == 7L){
			summaryBean.setUsbTransferAction(6L);
			summaryBean.setUsbTransferBJOverride(true);
		}
		else{
			summaryBean.setUsbTransferAction(usbTransferAction);
			summaryBean.setUsbTransferBJOverride(false);		
		}
		
		if(filePrintAction == 7L){
			summaryBean.setPrintAction(6L);
			summaryBean.setPrintBJOverride(true);
		}
		else{
			summaryBean.setPrintAction(filePrintAction);
			summaryBean.setPrintBJOverride(false);		
		}
	}
	
	/**
	 * Builds the summary for one computer. Any exception thrown by the helpers is logged here and
	 * not rethrown, so the caller gets back whatever fields were filled before the failure. The
	 * resource details come first; when they fail, for example because no detail rows exist,
	 * nothing else is filled in.
	 */
	public DetailedResourceSummaryBean getDetailResourcePolicySummary(Long resourceId) throws DataAccessException 
	{
		
		DetailedResourceSummaryBean detailedResourceSummaryBean = new DetailedResourceSummaryBean();
		try{
		populateResourceDetails(detailedResourceSummaryBean,resourceId);
		DataObject detailedResourceSummaryDO = DlpResourcePolicyUtil.getInstance().getDLPDetailedResourceSummary(resourceId);
		// Policy settings, leak-prevention actions and data categories are read only when the
		// resource summary DataObject has rows.
		if(!detailedResourceSummaryDO.isEmpty())
		{
			populateResPolicyDetails(detailedResourceSummaryBean,detailedResourceSummaryDO);
			populateResLeakPreventionDetails(detailedResourceSummaryBean,detailedResourceSummaryDO);
			populateResDataClassificationDetails(detailedResourceSummaryBean, detailedResourceSummaryDO);
			
		}
		// The boundary lists are read by resource ID, independently of whether the summary
		// DataObject was empty.
		populateResCorpBoundayDetails(detailedResourceSummaryBean,resourceId);
				
		}
		catch (Exception exception)
		{
			logger.log(Level.SEVERE, "class : "+sourceClass+" , method : getDetailResourcePolicySummary", exception);
		}
		return detailedResourceSummaryBean;

	}
	
	/**
	 * Fills in the computer's name, domain, OS, service pack, logged-on user, boot time, IP
	 * address and remote office. It also sets the latest policy deployment time and the number of
	 * custom groups the computer belongs to. An empty detail DataObject raises an Exception, and
	 * any failure is logged and then rethrown so that the caller stops.
	 */
	private void populateResourceDetails(DetailedResourceSummaryBean detailedResourceSummaryBean,Long resourceID  ) throws Exception
	{
		try{
			DataObject resourceDetailDO=DlpResourcePolicyUtil.getInstance().getDLPResourceDetail(resourceID);
        	
        	if(resourceDetailDO.isEmpty()){
        		throw new Exception("No resource details for the given resourceID");
        	}
        	Row resourceRow = resourceDetailDO.getRow("Resource");
        	detailedResourceSummaryBean.setComputerName((String)resourceRow.get("NAME"));
        	detailedResourceSummaryBean.setDomain((String)resourceRow.get("DOMAIN_NETBIOS_NAME"));
        	Row computerRow = resourceDetailDO.getRow("Computer");
        	detailedResourceSummaryBean.setOperatingSystem((String)computerRow.get("OS_NAME"));
        	detailedResourceSummaryBean.setServicePack((String)computerRow.get("SERVICE_PACK"));
        	Row agentContactRow = resourceDetailDO.getRow("AgentContact");
        	detailedResourceSummaryBean.setLoggedOnUser((String)agentContactRow.get("LOGGED_ON_USERS"));
        	detailedResourceSummaryBean.setLastBootTime((Long)agentContactRow.get("LAST_BOOTUP_TIME"));
        	detailedResourceSummaryBean.setIpAddress((String)resourceDetailDO.getRow("ResourceMACIP").get("IP_ADDRESS"));
        	detailedResourceSummaryBean.setRemoteOffice((String)resourceDetailDO.getRow("BranchOfficeDetails").get("BRANCH_OFFICE_NAME"));
        	Iterator resourcePolicyIterator = resourceDetailDO.getRows("ResourcePolicy");
        	Long recentPolicyDeployedTime = null;
        	// The time stays null when there are no ResourcePolicy rows; otherwise it is the
        	// largest APPLIED_TIME. For example, applied times of 100, 250 and 180 give 250.
        	if(resourcePolicyIterator.hasNext())
        	{
        		recentPolicyDeployedTime = 0L;
        		while(resourcePolicyIterator.hasNext())
        		{
        			Row resourcePolicyRow =(Row)resourcePolicyIterator.next();
            		Long policyDeployedTime =(Long)resourcePolicyRow.get("APPLIED_TIME");
            		// Both sides are Long, so the comparison unboxes them to compare by value.
            		if(recentPolicyDeployedTime< policyDeployedTime)
            		{
            			recentPolicyDeployedTime=policyDeployedTime;
            		} 
        		}
         	}
        	detailedResourceSummaryBean.setPolicyLastDeployedTime(recentPolicyDeployedTime);
        	// The number of custom groups the resource belongs to, looked up by resource ID.
        	detailedResourceSummaryBean.setCustomGroupCount(DlpCGResourceUtil.getInstance().getCustomGroupCount(resourceID));
		}catch(Exception exception)
		{
			logger.log(Level.SEVERE, "class : "+sourceClass+" , method : populateResourceDetails", exception);
			throw exception;
		}
	}
	
	/**
	 * Sets each toggle to true only when its column in the first ResDeploymentPolicySetting row
	 * equals DlpConstants.ENABLE. The file extension list comes from the DLPFileExtensions rows.
	 * Any failure is logged and then rethrown.
	 */
	private void populateResPolicyDetails(DetailedResourceSummaryBean detailedResourceSummaryBean,DataObject detailedResourceSummaryDO) throws DataAccessException
	{
		try
		{
        Row policySettingRow = detailedResourceSummaryDO.getFirstRow("ResDeploymentPolicySetting");
        detailedResourceSummaryBean.setAutoOverride((policySettingRow.get("AUTO_OVERRIDE").equals(DlpConstants.ENABLE)) ? true : false);
        detailedResourceSummaryBean.setAutoClassify((policySettingRow.get("AUTO_CLASSIFY").equals(DlpConstants.ENABLE)) ? true : false);
		// Mail notify is not read from the settings row. It comes from the deploy service, using
		// the RESOURCE_ID of the Resource row.
		detailedResourceSummaryBean.setMailNotify(DlpPolicyDeployService.getInstance().isNotificationEnabled(
				                                                               (Long)detailedResourceSummaryDO.getRow("Resource").get("RESOURCE_ID")));
        
        detailedResourceSummaryBean.setPreviewPaneRestriction((policySettingRow.get("PREVIEW_PANE_RESTRICTION").equals(DlpConstants.ENABLE)) ? true : false);
        detailedResourceSummaryBean.setGuestBrowserRestriction((policySettingRow.get("GUEST_BROWSER_RESTRICTION").equals(DlpConstants.ENABLE)) ? true : false);
        detailedResourceSummaryBean.setIncognitoBrowserRestriction((policySettingRow.get("INCOGNITO_BROWSER_RESTRICTION").equals(DlpConstants.ENABLE)) ? true : false);
        
        detailedResourceSummaryBean.setClipboardRestriction((policySettingRow.get("CLIPBOARD_RESTRICTION").equals(DlpConstants.ENABLE)) ? true : false);
        detailedResourceSummaryBean.setPasswordFileRestriction((policySettingRow.get("PASSWORD_FILE_RESTRICTION").equals(DlpConstants.ENABLE)) ? true : false);
        	
        Iterator fileExtensionIterator = detailedResourceSummaryDO.getRows("DLPFileExtensions");
        detailedResourceSummaryBean.setFileExtensionList(DBUtil.getColumnValuesAsList(fileExtensionIterator, "EXTENSION_VALUE"));
		}catch(Exception exception)
		{
			logger.log(Level.SEVERE, "class : "+sourceClass+" , method : populateResPolicyDetails", exception);
			throw exception;
		}
		
	}
	
	/**
	 * When there is no ResLeakPrevention row, all action fields stay unset. Unlike the group
	 * summary, no defaults are applied, so a null column is stored as null with its override flag
	 * false. Any failure is logged and then rethrown.
	 */
	private void populateResLeakPreventionDetails(DetailedResourceSummaryBean detailedResourceSummaryBean,DataObject detailedResourceSummaryDO) throws DataAccessException
	{
		try{
		Row leakPreventionRow = detailedResourceSummaryDO.getRow("ResLeakPrevention");
		if(leakPreventionRow!=null)
		{
		Long emailAction = (Long) leakPreventionRow.get("EMAIL_ACTION");
		Long fileAccessAction = (Long) leakPreventionRow.get("FILE_ACCESS_ACTION");
		Long fileUploadAction = (Long) leakPreventionRow.get("FILE_UPLOAD_ACTION");
		Long usbTransferAction = (Long) leakPreventionRow.get("USB_ACTION");
		Long filePrintAction = (Long)leakPreventionRow.get("PRINT_ACTION");
		
		detailedResourceSummaryBean.setScreenCaptureAction((Long)leakPreventionRow.get("SCREEN_CAPTURE_ACTION"));
		detailedResourceSummaryBean.setFileAccessAction(fileAccessAction);
		
		// Action 7 is reported as action 6 with the business-justification override flag set
		if(emailAction != null && emailAction == 7L)
		{
			detailedResourceSummaryBean.setEmailAction(6L);
			detailedResourceSummaryBean.setEmailBJOverride(true);
		}
		else
		{
			detailedResourceSummaryBean.setEmailAction(emailAction);
			detailedResourceSummaryBean.setEmailBJOverride(false);
		}
		
		if(fileUploadAction != null && fileUploadAction == 7L)
		{
			detailedResourceSummaryBean.setFileUploadAction(6L);
			detailedResourceSummaryBean.setFileUploadBJOverride(true);
		}
		else
		{
			detailedResourceSummaryBean.setFileUploadAction(fileUploadAction);
			detailedResourceSummaryBean.setFileUploadBJOverride(false);
		}
		
		if(usbTransferAction != null && usbTransferAction == 7L)
		{
			detailedResourceSummaryBean.setUsbTransferAction(6L);
			detailedResourceSummaryBean.setUsbTransferBJOverride(true);
		}
		else
		{
			detailedResourceSummaryBean.setUsbTransferAction(usbTransferAction);
			detailedResourceSummaryBean.setUsbTransferBJOverride(false);
		}
		
		if(filePrintAction != null && filePrintAction == 7L)
		{
			detailedResourceSummaryBean.setPrintAction(6L);
			detailedResourceSummaryBean.setPrintBJOverride(true);
		}
		else
		{
			detailedResourceSummaryBean.setPrintAction(filePrintAction);
			detailedResourceSummaryBean.setPrintBJOverride(false);
		}
		}
		}catch(Exception exception)
		{
			logger.log(Level.SEVERE, "class : "+sourceClass+" , method : populateResLeakPreventionDetails", exception);
			throw exception;
		}
	}
	
	/**
	 * Each boundary list is read with only the resource ID, passing null for the other lookup
	 * arguments. The table rows are turned into string lists by getCorpBoundSummaryBean, while
	 * devices are split into storage and USB printers with the same rule as the group summary. Any
	 * failure is logged and then rethrown.
	 */
	private void populateResCorpBoundayDetails(DetailedResourceSummaryBean detailedResourceSummaryBean,Long resourceID ) throws DataAccessException, SQLException, QueryConstructionException
	{
		try
		{
			DataObject dataObject = CorpBoundaryUtil.getInstance().getApps(null,null,resourceID);
			detailedResourceSummaryBean.setWorkApplications(getCorpBoundSummaryBean(dataObject,"ACPProductDetails","PRODUCT_NAME"));
			
			dataObject = CorpBoundaryUtil.getInstance().getDLPEmailDomains(null,null,resourceID);
			detailedResourceSummaryBean.setEmailDomains(getCorpBoundSummaryBean(dataObject,"DLPEmailDomains","EMAIL_DOMAIN"));
			
			dataObject = CorpBoundaryUtil.getInstance().getDLPNetworkPrinter(null,null,resourceID);
			detailedResourceSummaryBean.setNetworkPrinters(getCorpBoundSummaryBean(dataObject,"DLPNetworkPrinters","PRINTER_NAME"));
			
			dataObject = CorpBoundaryUtil.getInstance().getDLPWebDomains(null,null,resourceID);
			detailedResourceSummaryBean.setWebDomains(getCorpBoundSummaryBean(dataObject,"DLPWebDomains","WEB_DOMAIN_VAL"));
			
			dataObject = CorpBoundaryUtil.getInstance().getDLPBrowsers(null,resourceID);
			detailedResourceSummaryBean.setWebBrowsers(getCorpBoundSummaryBean(dataObject,"DLPBrowsers","BROWSER_NAME"));
			
		    // The email clients are the ResCorporateEmailClient rows whose RESOURCE_ID matches
		    // this computer.
		    dataObject = DlpCommonUtil.getInstance().getRecord("ResCorporateEmailClient", "RESOURCE_ID", resourceID);
		    detailedResourceSummaryBean.setEmailClients(getCorpBoundSummaryBean(dataObject, "ResCorporateEmailClient", "CORPORATE_EMAIL_CLIENT_VALUE"));

	    	List<DeviceBean> devices = com.me.smp.dlp.api.v1.service.CorpBoundaryService.getInstance().getDevices(null,null,resourceID);
				 List<String> deviceList = new ArrayList<String>();
				 List<String> usbPrintersList = new ArrayList<String>();
				 // A device whose type ID is in ONLY_DEVICES counts as external storage; every
				 // other device counts as a USB printer.
				 for(DeviceBean bean : devices){
					 if(DlpFalsePositiveConstants.ONLY_DEVICES.contains(bean.getDeviceTypeID())){
						deviceList.add(bean.getDeviceInstancePath()); 
					 }
					 else{
						 usbPrintersList.add(bean.getDeviceInstancePath());
					 }
				 }
				 detailedResourceSummaryBean.setExternalStorageDevices(deviceList);
				 detailedResourceSummaryBean.setUsbPrinters(usbPrintersList);
		}catch(Exception exception)
		{
			logger.log(Level.SEVERE, "class : "+sourceClass+" , method : populateResCorpBoundayDetails", exception);
			throw exception;
		}
		
	}
	
	/**
	 * Returns the given column's value from each row of the table, in iteration order, with each
	 * value cast to String. The result is an empty list when the table has no rows, and null when
	 * getRows returns no iterator. Any failure is logged and then rethrown.
	 */
	private List<String> getCorpBoundSummaryBean(DataObject dataObject,String table , String column) throws DataAccessException
	{
		List<String> groupItemList = null;
		try{
		Iterator corpBoundIterator = dataObject.getRows(table);
		if(corpBoundIterator!=null)
		{
			groupItemList = new ArrayList<String>();
			while(corpBoundIterator.hasNext())
			{
					Row corpBoundRow = (Row)corpBoundIterator.next();
	            	groupItemList.add((String)corpBoundRow.get(column));
			}
		   	
		}
		}catch (Exception exception)
		{
			logger.log(Level.SEVERE, "class : "+sourceClass+" , method : getCorpBoundSummaryBean", exception);
			throw exception;
		}
    	return groupItemList;
	}
	
	/**
	 * Groups rules by category in the same way as getDataToProtectDetails: predefined rules go
	 * under their category, custom rules are pooled into one "Custom Rules" entry at the end, and
	 * categories with no predefined rule are left out. Here the rule rows are fetched in a single
	 * getRows call per category instead of one lookup per rule ID. Any failure is logged and then
	 * rethrown.
	 */
	private void populateResDataClassificationDetails(DetailedResourceSummaryBean detailedResourceSummaryBean,DataObject detailedResourceSummaryDO ) throws DataAccessException
	{
		try
		{
        Iterator dataCategoryIterator = detailedResourceSummaryDO.getRows("DataCategory");
        List<CategorySummaryResBean> categorySummaryResBeanList = new ArrayList<>();
        List<DataRuleBean> customRuleList = new ArrayList<>();
        while(dataCategoryIterator.hasNext())
        {
        	CategorySummaryResBean categorySummaryResBean = new CategorySummaryResBean();
        	Row dataCategoryRow = (Row) dataCategoryIterator.next();
        	categorySummaryResBean.setCategoryName((String) dataCategoryRow.get("DATACATEGORY_NAME"));
        	Long dataCategoryId = (Long) dataCategoryRow.get("DATACATEGORY_ID");
        	Criteria dataCategoryIdCriteria = new Criteria(new Column("DataCategoryToRuleRel", "DATACATEGORY_ID"),
					dataCategoryId, 0);
        	// The join on DATARULE_ID lets the category criteria on DataCategoryToRuleRel pick out
        	// the matching DataRules rows.
        	Join dataCategoryToRuleJoin = new Join("DataRules", "DataCategoryToRuleRel", new String[] {"DATARULE_ID" }, 
        			new String[] { "DATARULE_ID" }, 2);
        	Iterator dataRuleIterator = detailedResourceSummaryDO.getRows("DataRules", dataCategoryIdCriteria, dataCategoryToRuleJoin);
        	List<DataRuleBean> dataRuleNameList = new ArrayList<>();
            while(dataRuleIterator.hasNext())
            {
            	Row dataRuleRow = (Row) dataRuleIterator.next();
            	DataRuleBean dataRuleBean = new DataRuleBean();
            	dataRuleBean.setRuleId((Long) dataRuleRow.get("DATARULE_ID"));
            	dataRuleBean.setRuleName((String) dataRuleRow.get("DATARULE_NAME"));
            	// The rule is predefined when its RULE_TYPE integer equals PRE_DEFINED_RULE_TYPE;
            	// every other type goes to the pooled custom list.
            	if(((Integer)dataRuleRow.get("RULE_TYPE")).intValue() == DlpConstants.PRE_DEFINED_RULE_TYPE.intValue()) {
					dataRuleNameList.add(dataRuleBean);
				}else {
					customRuleList.add(dataRuleBean);
				}
            }
            if(!dataRuleNameList.isEmpty()){
            	categorySummaryResBean.setRuleList(dataRuleNameList);	
            	categorySummaryResBeanList.add(categorySummaryResBean);
            }
        }
        if(!customRuleList.isEmpty()){
			CategorySummaryResBean customCategory =new CategorySummaryResBean();
			customCategory.setCategoryName("Custom Rules");
			customCategory.setRuleList(customRuleList);
			categorySummaryResBeanList.add(customCategory);
		}
        detailedResourceSummaryBean.setCategoryRules(categorySummaryResBeanList);
		}catch (Exception exception)
		{
			logger.log(Level.SEVERE, "class : "+sourceClass+" , method : populateResDataClassificationDetails", exception);
			throw exception;
		}
	}
}
