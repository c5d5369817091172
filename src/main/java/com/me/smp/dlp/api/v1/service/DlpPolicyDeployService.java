/*
 * Creates, reads, updates and deletes data loss prevention policies tied to a custom group, and
 * deploys them as configurations. Each policy is stored as three linked records: a corporate
 * boundary, a leak prevention policy and a policy row whose details row holds both of their IDs.
 * The create, update and delete methods coordinate CorpBoundaryService, LeakPreventService and
 * DlpPolicyUtil in that order, and addPolicy undoes earlier steps when a later one fails. The
 * deploy helpers build or reload a configuration map and hand it to the DLP metadata API. The
 * listener helpers raise DlpPolicyEvent objects, and the access helpers limit a login to the
 * computers its role-based scope allows.
 */
package com.me.smp.dlp.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.api.v1.util.ConfigurationUtilCore;
import com.me.dc.configuration.core.SingleConfigUtilCore;
import com.me.dc.server.factory.DLPApiFactoryProvider;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.smp.common.collections.SMPPolicyDataProvider;
import com.me.smp.common.dataprovider.RBCAQueryProvider;
import com.me.smp.common.dataprovider.SecurityComputerQueryProvider;
import com.me.smp.common.util.SMPResourceUtil;
import com.me.smp.dlp.api.v1.model.DlpPolicyBean;
import com.me.smp.dlp.api.v1.model.FileExtensionBean;
import com.me.smp.dlp.core.constants.DlpConstants;
import com.me.smp.dlp.core.filehandling.DlpCollnFileHandling;
import com.me.smp.dlp.core.listener.policy.DlpPolicyEvent;
import com.me.smp.dlp.core.listener.policy.DlpPolicyHandler;
import com.me.smp.dlp.core.util.CorpBoundaryUtil;
import com.me.smp.dlp.core.util.DlpCGResourceUtil;
import com.me.smp.dlp.core.util.DlpCommonUtil;
import com.me.smp.dlp.core.util.DlpPolicyUtil;
import com.me.smp.dlp.core.util.LeakPreventUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

public class DlpPolicyDeployService {

    /**
     * Lazily created shared instance returned by getInstance; the service holds no per-request
     * state apart from the config helper below.
     */
    private static DlpPolicyDeployService dlpPolicyDeployService = null;
    private static final Logger LOGGER = Logger.getLogger("DataLossPreventionLogger");
    private static final String SOURCE_CLASS = DlpPolicyDeployService.class.getName();
    /**
     * Shared config helper used by both deploy methods to validate input and to turn the immediate
     * flag into a deploy action value.
     */
    private SingleConfigUtilCore singleConfigUtilCore = SingleConfigUtilCore.getInstance();
    
    public static DlpPolicyDeployService getInstance() {
        if (dlpPolicyDeployService == null) {
            dlpPolicyDeployService = new DlpPolicyDeployService();
        }
        return dlpPolicyDeployService;
    }
    
    /**
     * Reads the DLPFileExtensions table through DlpCommonUtil.getRecord, passing no criteria, and
     * maps each row to an ID/value bean. When the result is null or empty the list stays empty;
     * any exception is logged and rethrown unchanged.
     */
    public List<FileExtensionBean> getFileExtensions() 
        throws DataAccessException {
        
        List<FileExtensionBean> fileExtensions = new ArrayList<>();
        try {
            DataObject fileExtensionDO = DlpCommonUtil.getInstance()
                .getRecord("DLPFileExtensions", null, null);
            if (fileExtensionDO != null && !fileExtensionDO.isEmpty()) {
                Iterator itr = fileExtensionDO.getRows("DLPFileExtensions");
                while (itr.hasNext()) {
                    Row row = (Row)itr.next();
                    fileExtensions.add(new FileExtensionBean((Long)row.get("EXTENSION_ID"),
                            (String)row.get("EXTENSION_VALUE")));
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "{0}: getFileExtensions, Exception:: {1}", new Object[] {SOURCE_CLASS, e});
            throw e;
        }
        return fileExtensions;
    }
    
    /**
     * Looks up the DLP policy IDs linked to the group, builds the full bean through
     * getPolicy(List), then sets the resource ID and uses the group's name as the bean name.
     */
    public DlpPolicyBean getPolicy(Long resourceID) 
        throws Exception {

        try {
            List<Long> policyIDs = SMPPolicyDataProvider.getInstance()
                .getPolicyIDAssociatedToGroup(resourceID, "DataLossPrevention");
            DlpPolicyBean policyBean = getPolicy(policyIDs);
            policyBean.setResourceID(resourceID);
            policyBean.setName(SMPResourceUtil.getInstance().getGroupName(resourceID));
            return policyBean;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "{0}: getPolicy, Exception :: {1}", new Object[] {SOURCE_CLASS, e});
            throw e;
        }
    }
    
    /**
     * The details must be loaded first, because the boundary and prevention IDs used for the next
     * two lookups come from the DLPPolicyDetails row that getDlpPolicyDetails reads.
     */
    public DlpPolicyBean getPolicy(List<Long> policyID) throws Exception {
        
        try {
            DlpPolicyBean policyBean = getDlpPolicyDetails(policyID);
            HashMap<String, Object> corpBoundaryMap = CorpBoundaryService.getInstance()
                .getBoundary(policyBean.getBoundaryID());
            HashMap<String,Object> leakPreventionMap = LeakPreventService.getInstance()
                .getPreventionPolicy(policyBean.getLeakPreventionID());
            // Merges the boundary and prevention maps into the same bean, so one object carries
            // policy, boundary and prevention settings.
            policyBean.populateCorpBoundary(corpBoundaryMap);
            policyBean.populateLeakPrevention(leakPreventionMap);
            return policyBean;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "{0} : getPolicy, Exception :: {1}", new Object[] {SOURCE_CLASS, e});
            throw e;
        }
    }
    
    /**
     * Builds a bean from the policy data DlpPolicyUtil loads for the given IDs. An empty list
     * returns a bean with no fields set and makes no database call. Only the first Policy row and
     * the first DLPPolicyDetails row are read, while every DataGroup and DLPFileExtensions row is
     * collected.
     */
    public DlpPolicyBean getDlpPolicyDetails(List<Long> policyIDs) 
        throws Exception {

        DlpPolicyBean policyBean = new DlpPolicyBean();
        try {
            if (!policyIDs.isEmpty()) {
                DataObject policyDO = DlpPolicyUtil.getInstance().getDlpPolicyDataFromDB(policyIDs);
                if (policyDO.getFirstRow("Policy") != null) {
                    Row row = policyDO.getFirstRow("Policy");
                    policyBean.setPolicyID((Long) row.get("POLICY_ID"));
                    policyBean.setPolicyType((String) row.get("POLICY_TYPE"));
                    policyBean.setActionType((Integer) row.get("STATUS"));
                    policyBean.setPlatformID((Integer) row.get("PLATFORM_ID"));
                    policyBean.setModifiedTime((Long) row.get("MODIFIED_TIME"));
                }
                // This row variable is reused as the loop cursor in both row loops below.
                Row row = policyDO.getFirstRow("DLPPolicyDetails");
                if (row != null) {
                    policyBean.setBoundaryID((Long) row.get("BOUNDARY_ID"));
                    policyBean.setLeakPreventionID((Long) row.get("PREVENTION_ID"));
                    // Each restriction flag is true only when the stored value equals
                    // DlpConstants.ENABLE; any other stored value gives false.
                    policyBean.setAutoOverride(row.get("AUTO_OVERRIDE")
                        .equals(DlpConstants.ENABLE));
                    policyBean.setAutoClassify(row.get("AUTO_CLASSIFY")
                        .equals(DlpConstants.ENABLE));
                    policyBean.setMailNotify(row.get("MAIL_NOTIFY")
                        .equals(DlpConstants.ENABLE));
                    policyBean.setPreviewPaneRestriction(row.get("PREVIEW_PANE_RESTRICTION")
                        .equals(DlpConstants.ENABLE));
                    policyBean.setGuestBrowserRestriction(row.get("GUEST_BROWSER_RESTRICTION")
                        .equals(DlpConstants.ENABLE));
                    policyBean.setIncognitoBrowserRestriction(row.get("INCOGNITO_BROWSER_RESTRICTION")
                        .equals(DlpConstants.ENABLE));
                    policyBean.setClipboardRestriction(row.get("CLIPBOARD_RESTRICTION")
                        .equals(DlpConstants.ENABLE));
                    policyBean.setPasswordFileRestriction(row.get("PASSWORD_FILE_RESTRICTION")
                        .equals(DlpConstants.ENABLE));
                }
                // The DataGroup IDs become the classification ID list on the bean.
                if (policyDO.getRows("DataGroup") != null) {
                    Iterator itr = policyDO.getRows("DataGroup");
                    List<Long> fieldIDs = new ArrayList<>();
                    while (itr.hasNext()) {
                        row = (Row) itr.next();
                        fieldIDs.add((Long) row.get("DATAGROUP_ID"));
                    }
                    policyBean.setClassificationIDs(fieldIDs);
                }
                // Builds the same ID/value beans as getFileExtensions, but only for the extensions
                // stored with this policy.
                if (policyDO.getRows("DLPFileExtensions") != null) {
                    Iterator itr = policyDO.getRows("DLPFileExtensions");
                    List<FileExtensionBean> fileExtensions = new ArrayList<>();
                    while (itr.hasNext()) {
                        row = (Row) itr.next();
                        fileExtensions.add(new FileExtensionBean((Long) row.get("EXTENSION_ID"),
                            (String) row.get("EXTENSION_VALUE")));
                    }
                    policyBean.setContentFileExtensions(fileExtensions);
                }
            }
            return policyBean;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "{0} : getDlpPolicyDetails, Exception:: {1}", new Object[] {SOURCE_CLASS, e});
            throw e;
        }
    }
    
    /**
     * Creates a policy for a group that has none yet, in three steps: boundary, then prevention
     * policy, then the policy row that links both IDs. The IDs begin at -1 so the catch block can
     * tell which steps have already stored a record. Name, description and the boundary and
     * prevention names are always replaced with defaults derived from the resource ID, and created
     * and modified times share one timestamp.
     */
    public DlpPolicyBean addPolicy(DlpPolicyBean policyBean, Long customerID, Long userID) 
        throws Exception {

        Long currentTime = System.currentTimeMillis();
        HashMap<String, Object> corpBoundaryMap;
        HashMap<String, Object> leakPreventionMap;
        Long boundaryID=(long)-1, preventionID=(long)-1, policyID=(long)-1;
        try {
            Long collectionID = SMPPolicyDataProvider.getInstance()
                .getCollectionIDAssociatedToGroup(policyBean.getResourceID(),"DataLossPrevention");
            // A group may carry only one DLP collection; any positive collection ID already mapped
            // to it stops creation before anything is written.
            if (collectionID != null && collectionID > 0) {
                throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR,
                           "GroupID already mapped with policy.Please edit existing instead of creating.", new String[] {});
            }
            policyBean.setPolicyName(DlpPolicyUtil.getInstance().getDefaultPolicyName(policyBean.getResourceID()));
            policyBean.setDescription(DlpPolicyUtil.getInstance().getDefaultPolicyDescription(policyBean.getResourceID()));
            policyBean.setCreatedUserID(userID);
            policyBean.setCreatedTime(currentTime);
            policyBean.setModifiedUserID(userID);
            policyBean.setModifiedTime(currentTime);
            
            // The false argument asks the bean for its create-mode map; customerID and a default
            // name are added before the boundary is stored.
            corpBoundaryMap = policyBean.fetchCorpBoundaryMap(false);
            corpBoundaryMap.put("customerID", customerID);
            corpBoundaryMap.put("boundaryName", CorpBoundaryUtil.getInstance()
                .getDefaultBoundaryName(policyBean.getResourceID()));
            boundaryID =  CorpBoundaryService.getInstance().addBoundary(corpBoundaryMap, customerID);

            leakPreventionMap = policyBean.fetchLeakPreventionMap(false);
            leakPreventionMap.put("customerID", customerID);
            leakPreventionMap.put("preventionName",LeakPreventUtil.getInstance()
                .getDefaultPreventionName(policyBean.getResourceID()));
            preventionID =  LeakPreventService.getInstance()
                .addUpdatePreventionPolicy(leakPreventionMap, customerID);

            // The new boundary and prevention IDs go on the bean before addUpdateDlpPolicy,
            // because that call builds the policy map from the bean.
            policyBean.setBoundaryID(boundaryID);
            policyBean.setLeakPreventionID(preventionID);
            policyID =  addUpdateDlpPolicy(policyBean, false, customerID);
            policyBean.setPolicyID(policyID);
        } catch (Exception e) {
            // Rollback: only steps that returned a positive ID are undone. For example, if
            // addBoundary returns 5 and the prevention call throws, boundary 5 is deleted and
            // preventionID is still -1, so no prevention delete runs. A policy row created by
            // addUpdateDlpPolicy is removed inside that method.
            LOGGER.log(Level.INFO,
                  "Reverting Policy Creation Changes");
            if(boundaryID > 0) {
                   CorpBoundaryService.getInstance().deleteBoundary(boundaryID, customerID);
            }
            if(preventionID > 0) {
                LeakPreventService.getInstance().deletePreventionPolicy(preventionID, customerID);
            }   
            LOGGER.log(Level.INFO,
                  "Policy Creation Reversion Success");
            LOGGER.log(Level.SEVERE, "{0} : addPolicy, Exception :: {1}", new Object[] {SOURCE_CLASS, e});
            throw e;
        }
        return policyBean;
    }
    
    /**
     * Updates the policy linked to the bean's group and returns true when no exception is raised.
     * The group must already map to this exact policy: if the group maps to [42] and the bean
     * carries 43, or the group maps to nothing, a DCAPIException is thrown before any write. The
     * name and description are reset to the group defaults on each update.
     */
    public Boolean updatePolicy(DlpPolicyBean policyBean, Long customerID, Long userID) 
        throws Exception {

        HashMap<String, Object> corpBoundaryMap;
        HashMap<String, Object> leakPreventionMap;
        try {
            List<Long> policyIDs = SMPPolicyDataProvider.getInstance()
                .getPolicyIDAssociatedToGroup(policyBean.getResourceID(),"DataLossPrevention");
            if(policyIDs.isEmpty() || policyIDs.get(0).longValue() != policyBean.getPolicyID().longValue()) {
               throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR,
                         "DLP Policy is not associated with given Custom Group", new String[] {});
            }
            policyBean.setPolicyName(DlpPolicyUtil.getInstance().getDefaultPolicyName(policyBean.getResourceID()));
            policyBean.setDescription(DlpPolicyUtil.getInstance().getDefaultPolicyDescription(policyBean.getResourceID()));
            policyBean.setModifiedUserID(userID);
            policyBean.setModifiedTime(System.currentTimeMillis());
            // When a details row exists, the stored boundary and prevention IDs replace whatever
            // the caller put on the bean, so the update always targets the records already linked
            // to this policy.
            DataObject dataObject = DlpCommonUtil.getInstance().getRecordINCriteria("DLPPolicyDetails",
                       "DLP_POLICY_ID", policyIDs.toArray());
            if (dataObject != null && !dataObject.isEmpty()) {
                Row row = dataObject.getFirstRow("DLPPolicyDetails");
                policyBean.setBoundaryID((Long) row.get("BOUNDARY_ID"));
                policyBean.setLeakPreventionID((Long) row.get("PREVENTION_ID"));
            }
            
            // The true argument asks for update-mode maps; the IDs returned by the two services
            // are written back to the bean before the policy row is saved.
            corpBoundaryMap = policyBean.fetchCorpBoundaryMap(true);
            Long boundaryID =  CorpBoundaryService.getInstance().updateBoundary(corpBoundaryMap, customerID); 

            leakPreventionMap = policyBean.fetchLeakPreventionMap(true);

            Long preventionID =  LeakPreventService.getInstance().addUpdatePreventionPolicy(leakPreventionMap, customerID);
            policyBean.setBoundaryID(boundaryID);
            policyBean.setLeakPreventionID(preventionID);
            addUpdateDlpPolicy(policyBean, true, customerID);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "{0} : updatePolicy, Exception :: {1}", new Object[] {SOURCE_CLASS, e});
            throw e;
        }
        return true;
    }

    /**
     * Deletes a policy's boundary, its prevention policy and then the policy rows. Only the first
     * DLPPolicyDetails row found for the given IDs supplies the boundary and prevention IDs; when
     * no row matches, both stay -1 and the delete calls still run with those values.
     */
    public void deletePolicy(List<Long> policyIDs, Long customerID) 
        throws Exception {

        Long corpBoundaryID=(long)-1;
        Long leakPreventID=(long)-1;
        try {
            DataObject dataObject = DlpCommonUtil.getInstance()
                .getRecordINCriteria("DLPPolicyDetails","DLP_POLICY_ID", policyIDs.toArray());
            if (dataObject != null && !dataObject.isEmpty()) {
                Row row = dataObject.getFirstRow("DLPPolicyDetails");
                corpBoundaryID = (Long) row.get("BOUNDARY_ID");
                leakPreventID = (Long) row.get("PREVENTION_ID");
            }
            CorpBoundaryService.getInstance().deleteBoundary(corpBoundaryID, customerID);
            LeakPreventService.getInstance().deletePreventionPolicy(leakPreventID, customerID);
            DlpPolicyUtil.getInstance().deleteDlpPolicy(policyIDs, customerID);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "{0} : deletePolicy, Exception :: {1}", new Object[] {SOURCE_CLASS, e});
            throw e;
        }
    }
    
    /**
     * Saves the policy row in create or update mode and returns its ID. The extension beans are
     * reduced to their IDs under contentFileExtensionIDs, and the policy JSON is generated only
     * after the data is saved, since generation works from the stored policy ID.
     */
    public Long addUpdateDlpPolicy(DlpPolicyBean policyBean, Boolean isModify, Long customerID) 
        throws Exception {
        
        Long policyID = (long)-1;
        try {
            HashMap<String, Object> properties = policyBean.fetchPolicyMap();
            List<Long> fieldIDs = new ArrayList<>();
            for (FileExtensionBean fileExtension : policyBean.getContentFileExtensions()) {
                Long fieldID = fileExtension.getFileExtensionID();
                fieldIDs.add(fieldID);
            }
            properties.put("contentFileExtensionIDs", fieldIDs);
            policyID = DlpPolicyUtil.getInstance().addUpdateDlpPolicyData(properties, isModify, customerID);
            DlpCollnFileHandling.getInstance().generateDLPPolicyJSON(policyID, customerID); 
            return policyID;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"class : {0} addOrUpdateDlpPolicy, Modify {1} {2}", new Object[] {SOURCE_CLASS, isModify, e});
            // In create mode a failure after the row was saved, such as during JSON generation,
            // deletes the new policy. If the save itself threw, policyID is still -1 and nothing
            // is deleted; update mode never deletes.
            if (!isModify && policyID > 0) {
                DlpPolicyUtil.getInstance().deleteDlpPolicy(Collections.singletonList(policyID), customerID);
            }
            throw e;
        }
    }
    
    /**
     * Builds the map of fields for a single DLP configuration targeting one custom group.
     * configDetails holds one entry named DLP whose details list carries only the policy ID, and
     * targetData lists the group's resource ID under cgList. The label is DlpConfig_ followed by
     * the bean name, so a bean named Finance gives DlpConfig_Finance.
     */
    public Map createMapFields(DlpPolicyBean policyBean, String configType) {
        Map hashMap = new HashMap<>();
        LinkedHashMap configDetailsMap = new LinkedHashMap<String, Object>();
        LinkedHashMap policyMap = new LinkedHashMap<String, Object>();
        LinkedHashMap targetData= new LinkedHashMap<String, Object>();
        List details = new ArrayList<>();
        List configDetails = new ArrayList<>();
        List resourceMap = new ArrayList<>();
        // The one flag sets both applyAlways and applyAtStartupLogon, so the two settings always
        // match.
        boolean applyAlways = true;
        
        policyMap.put("policyID", policyBean.getPolicyID());
        details.add(policyMap);
        configDetailsMap.put("configName", "DLP");
        configDetailsMap.put("details", details);
        configDetails.add(configDetailsMap);
        resourceMap.add(policyBean.getResourceID());
        targetData.put("cgList", resourceMap);
        hashMap.put("label", "DlpConfig_" + policyBean.getName());
        hashMap.put("configCategory", 1);
        hashMap.put("collectionType", 1);
        hashMap.put("configType", configType);
        // The platform string comes from the bean's platform ID; this needs a platformID, which
        // getDlpPolicyDetails sets from the Policy row.
        hashMap.put("platform", ConfigurationUtilCore.getInstance().getPlatformInStr(policyBean.getPlatformID()));
        hashMap.put("enableRetry", false); //No I18N
        hashMap.put("noOfRetries", 2); //No I18N
        hashMap.put("refreshMinRetry", 1); //No I18N
        hashMap.put("logonStartupMinRetry", 1); //No I18N
        hashMap.put("applyAlways", applyAlways); //No I18N
        hashMap.put("applyAtStartupLogon", applyAlways); //No I18N
        hashMap.put("enableEmailNotify", false); //No I18N
        hashMap.put("configDetails", configDetails); //No I18N
        hashMap.put("targetData", targetData); //No I18N
        hashMap.put("targetType", 2); //No I18N
        return hashMap;
    }

    /**
     * Validates the map against the config ID before anything is stored, and throws
     * CONFIG_INVALID_INPUT_DATA when the check fails. The caller's map is changed in place by
     * adding mimeVersion and deployAction, then handed to the DLP metadata API to be stored.
     */
    public void deployConfiguration(int configId, Boolean isImmediate, Map configFieldsMap, Long customerID, DCUser dcUser, String mimeVersion) throws DCAPIException {
            boolean isValidApiProps = singleConfigUtilCore.checkValidApiProps(configFieldsMap, configId);
            if(!isValidApiProps) {
                throw new DCAPIException(DCAPIErrorCodes.CONFIG_INVALID_INPUT_DATA, "dc.config.errormsg.input_missing", new String[] {});
            }        
            configFieldsMap.put("mimeVersion", mimeVersion);
            configFieldsMap.put("deployAction", singleConfigUtilCore.getDeployAction(isImmediate));
            DLPApiFactoryProvider.getDLPMetaDataApi().persistConfiguration(customerID, configFieldsMap, dcUser);
    }
    
    /**
     * Reloads an existing collection's configuration, marks it for deployment again and stores it
     * as a modified single configuration. The seed table tells the lookup which mime version and
     * target type to use; the returned map then gets mimeVersion, deployAction and configCategory
     * set before it is saved. The Hashtable returned by persistModifiedSingleConfig is passed back
     * unchanged, and failures are logged and rethrown.
     */
    public Hashtable deployModifiedConfiguration(Long customerID, DCUser dcUser, String mimeVersion, Long collectionId, Boolean isImmediate) throws DCAPIException {
        Hashtable configFieldsTable = new Hashtable<>();
        configFieldsTable.put("mimeVersion", mimeVersion);
        configFieldsTable.put("targetType", 2); //No I18N
        try {
            Map configFieldsMap = DLPApiFactoryProvider.getDLPMetaDataApi().getCollectionDetails(collectionId, configFieldsTable, dcUser);
            configFieldsMap.put("mimeVersion", mimeVersion);
            configFieldsMap.put("deployAction", singleConfigUtilCore.getDeployAction(isImmediate));
            configFieldsMap.put("configCategory", 1);
            return DLPApiFactoryProvider.getDLPMetaDataApi().persistModifiedSingleConfig(collectionId, customerID, configFieldsMap, dcUser);
        }catch (Exception e) {
            LOGGER.log(Level.SEVERE, "{0} : deployModifiedConfiguration, Exception:: {1}", new Object[] {SOURCE_CLASS, e});
            throw e;
        }
    }

    /**
     * Raises a policy event for the bean's policy and group. invokeMethodType 0 takes the
     * creator's user and time, 1 takes the modifier's. Any other value leaves both null, and
     * Properties, being a Hashtable, rejects null values with NullPointerException, which the
     * catch block logs and rethrows.
     */
    public void invokeDlpPolicyListener(DlpPolicyBean policyBean, Integer invokeMethodType, Long loginID) 
        throws Exception {

        Properties props = new Properties();
        Long userID = null;
        Long performedTime = null;
        try {
            if (invokeMethodType == 0) {
                userID = policyBean.getCreatedUserID();
                performedTime = policyBean.getCreatedTime();
            } else if (invokeMethodType == 1) {
                userID = policyBean.getModifiedUserID();
                performedTime = policyBean.getModifiedTime();
            }
            props.put("userID",userID);
            props.put("performedTime",performedTime);
            props.put("userName",ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName());
            props.put("remarks",I18N.getMsg("smp.dlp.policystatus.waitingforagent"));
            // isImmediate is true only when the bean's action type equals 2.
            props.put("isImmediate", (policyBean.getActionType().equals(Integer.valueOf(2)))?true:false);
            props.put("loginID",loginID);
            DlpPolicyEvent policyEvent = new DlpPolicyEvent(policyBean.getPolicyID(),
                policyBean.getResourceID(), props);
            DlpPolicyHandler.getInstance().invokeDlpPolicyListeners(policyEvent, invokeMethodType);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "{0} : invokeDlpPolicyListener, Exception:: {1}", new Object[] {SOURCE_CLASS, e});
            throw e;
        }
    }
    
    /**
     * Sends one event for each pair of policy and custom group in the map, each carrying the
     * current user's ID and login name. An empty map or an empty group list sends nothing.
     */
    public void invokeDlpPolicyDeAssociateListener(HashMap<Long, List> policyCGMap, Integer invokeMethodType)
        throws Exception {

        for(Map.Entry<Long,List> entry : policyCGMap.entrySet()) {
            Long policyID = entry.getKey();
            List<Long> customGroupIDs = entry.getValue();
            for (Long customGroupID : customGroupIDs) {
                Properties properties = new Properties();
                properties.put("userID",ApiFactoryProvider.getAuthUtilAccessAPI().getUserID());
                properties.put("userName",ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName());
                DlpPolicyEvent dlpPolicyEvent = new DlpPolicyEvent(policyID, customGroupID, properties);
                DlpPolicyHandler.getInstance().invokeDlpPolicyListeners(dlpPolicyEvent, invokeMethodType);
            }
        }
    }

    /**
     * Returns true or throws; it never returns false. An admin whose login scope is 0 passes
     * without a resource check. Any other login must have the resource ID in the list from
     * getLoginIdBasedResourceList, otherwise an UNAUTHORIZED DCAPIException is raised.
     */
    public boolean isComputerAccessible(Long loginId, Boolean isAdmin, Long resourceId) throws DCAPIException {
        Long scopeID = null;
        List<Long> authorizedResourceIds;
        try {
            // A failure to read the scope becomes an INTERNAL_ERROR API exception, so callers see
            // a DCAPIException in both failure cases.
            scopeID = DMUserHandler.getLoginScope(loginId);
        } catch (DataAccessException ex) {
            LOGGER.log(Level.SEVERE, "Exception Occurred while Accessing the scope...", ex);
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR,"Exception Occurred while Accessing the scope", new String[] {});
        }

        if(isAdmin && scopeID == 0) {
            return Boolean.TRUE;
        }

        authorizedResourceIds = getLoginIdBasedResourceList(loginId);
        if(!authorizedResourceIds.contains(resourceId)){
            throw new DCAPIException(Response.Status.UNAUTHORIZED,DCAPIErrorCodes.UAC_UNAUTHORIZED,"dc.rest.authentication.unauthorized", new String[] {});
        }
        return Boolean.TRUE;
    }

    /**
     * Lists the resource IDs this login may see. The query starts from Resource rows whose
     * RESOURCE_TYPE is 1, is narrowed by the login's role-based custom group scope, and is then
     * limited to managed computers on the platforms listed in DlpConstants.DLP_SUPPORTED_PLATFORM.
     * Errors are logged, not thrown, so callers get whatever was gathered, often an empty list.
     */
    public List<Long> getLoginIdBasedResourceList(Long loginId) {
        List<Long> cgList = new ArrayList<Long>();
        String sourceMethod = "getLoginIdBasedCGList";
        try {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("Resource"));
            Criteria criteria = new Criteria(Column.getColumn("Resource", "RESOURCE_TYPE"), new Integer[]{1},Criteria.IN);
            sq.setCriteria(criteria);
            // Each provider returns a rewritten query, so the result must be reassigned before the
            // next filter and the select column are added.
            sq = RBCAQueryProvider.getInstance().getRBCAQueryUsingCG(sq, loginId);
            sq = SecurityComputerQueryProvider.getInstance().getSecurityManagedComputerQuery(sq, DlpConstants.DLP_SUPPORTED_PLATFORM);
            sq.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
            DataObject dataObject = SyMUtil.getPersistence().get(sq);
            if(!dataObject.isEmpty()) {
                Iterator iterator = dataObject.getRows("Resource");
                while (iterator.hasNext()) {
                    Row resourceRow = (Row) iterator.next();
                    cgList.add((Long) resourceRow.get("RESOURCE_ID"));
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,
                "SMPResourceService : {0} Exception while getting CGs List {1} Exception : {2}", new Object[] {sourceMethod,
                    cgList, e });
        }
        return cgList;
    }
    
    /**
     * Returns true as soon as any DLP policy linked to the computer has MAIL_NOTIFY equal to
     * DlpConstants.ENABLE. A computer with no linked policies, or whose policies all have it off,
     * gives false, and exceptions are logged and rethrown.
     */
    public boolean isNotificationEnabled(Long resourceId) throws DataAccessException {
        List<Long> policyIds;
        try {
            policyIds = DlpCGResourceUtil.getInstance().getPolicyIDsAssociatedToComputerID(resourceId);
            if(!policyIds.isEmpty()) {
                Iterator dlpPolicyIterator = DlpCommonUtil.getInstance().getRecordINCriteria("DLPPolicyDetails","DLP_POLICY_ID", policyIds.toArray()).getRows("DLPPolicyDetails");
                while(dlpPolicyIterator.hasNext()){
                    Row dlpPolicyRow = (Row) dlpPolicyIterator.next();
                    if(((Integer) dlpPolicyRow.get("MAIL_NOTIFY")).equals(DlpConstants.ENABLE)) {
                        return Boolean.TRUE;
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"{0} : isNotificationEnabled, Exception:: {1}", new Object[] {SOURCE_CLASS, e});
            throw e;
        }
        return Boolean.FALSE;
    }
}
