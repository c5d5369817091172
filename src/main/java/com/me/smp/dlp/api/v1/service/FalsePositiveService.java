/*
 * Serves the false-positive review and tuning screens for data loss prevention. The read methods
 * fetch override audits, false-positive counts per boundary type and per rule, and the individual
 * reported values or resources from the util singletons, and turn those maps and query rows into
 * response beans. The two write paths, updateCorpBoundary and updateFalsePositiveRule, each
 * validate the requested action and write event-log and one-line-log entries. They then hand the
 * change to the util layer, and on approval or tuning they update the onboarding status.
 * getContentFalsePositives and getContextFalsePositives both rely on getFPReportedResources, which
 * splits query rows into "overridden" and "approvalPending" lists, while getSourceTypes turns a
 * source-group label into the source-type IDs used by that query and by rule tuning.
 */
package com.me.smp.dlp.api.v1.service;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.smp.common.api.v1.model.CustomGroupBean;
import com.me.smp.common.collections.SMPPolicyDataProvider;
import com.me.smp.dlp.api.v1.model.CorpBoundaryFPBean;
import com.me.smp.dlp.api.v1.model.CorpBoundaryFPForTypeBean;
import com.me.smp.dlp.api.v1.model.DataClassFPBean;
import com.me.smp.dlp.api.v1.model.DeviceBean;
import com.me.smp.dlp.api.v1.model.EmailBean;
import com.me.smp.dlp.api.v1.model.EmailDomainBean;
import com.me.smp.dlp.api.v1.model.FalsePositiveModuleBean;
import com.me.smp.dlp.api.v1.model.FalsePositiveRuleBean;
import com.me.smp.dlp.api.v1.model.FalsePositiveRuleWrapperBean;
import com.me.smp.dlp.api.v1.model.NetworkPrinterBean;
import com.me.smp.dlp.api.v1.model.OverrideAduitBean;
import com.me.smp.dlp.api.v1.model.WebDomainBean;
import com.me.smp.dlp.api.v1.model.helpermodel.DataClassResourceBean;
import com.me.smp.dlp.api.v1.model.helpermodel.DataGroupDetailBean;
import com.me.smp.dlp.api.v1.model.helpermodel.DestinationBean;
import com.me.smp.dlp.core.constants.DlpConstants;
import com.me.smp.dlp.core.constants.DlpEventReportConstants;
import com.me.smp.dlp.core.constants.DlpFalsePositiveConstants;
import com.me.smp.dlp.core.listener.corpboundary.CorpBoundaryEvent;
import com.me.smp.dlp.core.listener.corpboundary.CorpBoundaryHandler;
import com.me.smp.dlp.core.util.CorpBoundaryFPUtil;
import com.me.smp.dlp.core.util.DataClassificationFPUtil;
import com.me.smp.dlp.core.util.DlpCGResourceUtil;
import com.me.smp.dlp.core.util.DlpOneLineLogUtil;
import com.me.smp.dlp.core.util.DlpParamUtil;
import com.me.smp.dlp.core.util.DlpPolicyUtil;
import com.me.smp.dlp.core.util.FalsePositiveUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

/**
 * Holds no request data in fields, so a single shared instance serves every caller and each method
 * works only from its arguments and the util singletons.
 */
public class FalsePositiveService {

    /**
     * Every catch block in this class logs to this logger with SOURCE_CLASS and a per-method name,
     * then rethrows, except getEmailDetail, which only logs.
     */
    private static final Logger LOGGER = Logger.getLogger("DataLossPreventionLogger");
    private static final String SOURCE_CLASS = FalsePositiveService.class.getName();
    /**
     * Created on the first call to getInstance and returned unchanged after that.
     */
    private static FalsePositiveService falsePositiveService;


    /**
     * Lazily builds the instance the first time it is asked for and hands back that same object on
     * every later call.
     */
    public static FalsePositiveService getInstance() {
        if (falsePositiveService == null) {
            falsePositiveService = new FalsePositiveService();
        }
        return falsePositiveService;
    }

    /**
     * Copies each audit map into a bean in the order the util returns them, and an empty audit
     * list gives an empty result. The keys element1, element2 and element3 carry the count, the
     * justification filter and the display name, so the Integer, Long and String casts must match
     * what getOverrideAudits stores, or a ClassCastException surfaces to the caller.
     */
    public List<OverrideAduitBean> getOverrides(Long customGroupID, Long customerID) throws Exception {

        List<OverrideAduitBean> overrideAudit = new ArrayList<>();

        List<Map<String, Object>> overrideAudits = FalsePositiveUtil.getInstance().getOverrideAudits(customGroupID, customerID);

        for (Map<String, Object> element : overrideAudits) {
            OverrideAduitBean overrideAduitBean = new OverrideAduitBean();
            overrideAduitBean.setDisplayName((String) element.get("element3"));
            overrideAduitBean.setJustificationFilter((Long) element.get("element2"));
            overrideAduitBean.setCount((Integer) element.get("element1"));
            overrideAudit.add(overrideAduitBean);

        }
        return overrideAudit;
    }


    
    /**
     * Builds one bean per boundary type present in the count map, following the map's key order. A
     * type ID that matches none of the five known constants still gets a bean, with its count and
     * a null name. Any failure is logged with this method's name and rethrown.
     */
    public List<CorpBoundaryFPBean> getCorpBoundaryFalsePositives(Long customGroupID, Long customerID) throws Exception {
        String sourceMethod = "getCorpBoundaryFalsePositives";

        List<CorpBoundaryFPBean> list = new ArrayList<>();
        CorpBoundaryFPBean corpBoundaryFPBean;

        try {
            Map<Long, Integer> corpBoundMap = CorpBoundaryFPUtil.getInstance().getCorpBoundaryFalsePositive(customGroupID, customerID);
            for (Long boundaryTypeID : corpBoundMap.keySet()) {
                    String boundaryTypeName = null;
                    if (boundaryTypeID.equals(DlpFalsePositiveConstants.CB_WEB_DOMAIN_ID)) {
                        boundaryTypeName = I18N.getMsg("smp.dlp.boundary.webdomains");
                    } else if (boundaryTypeID.equals(DlpFalsePositiveConstants.CB_DEVICE_ID)) {
                        boundaryTypeName = I18N.getMsg("smp.dlp.boundary.stoarge.devices");
                    } else if (boundaryTypeID.equals(DlpFalsePositiveConstants.CB_NET_PRINTER_ID)) {
                        boundaryTypeName = I18N.getMsg("smp.dlp.boundary.networkprinters");
                    } else if (boundaryTypeID.equals(DlpFalsePositiveConstants.CB_USB_PRINTER_ID)) {
                        boundaryTypeName = I18N.getMsg("smp.dlp.boundary.usbprinters");
                    } else if (boundaryTypeID.equals(DlpFalsePositiveConstants.CB_EMAIL_ID)) {
                        boundaryTypeName = I18N.getMsg("smp.dlp.boundary.emaildomains");
                    }
                    corpBoundaryFPBean = new CorpBoundaryFPBean();
                    corpBoundaryFPBean.setBoundaryTypeID(boundaryTypeID);
                    corpBoundaryFPBean.setBoundaryTypeName(boundaryTypeName);
                    corpBoundaryFPBean.setFalsePositiveCount(corpBoundMap.get(boundaryTypeID));
                    list.add(corpBoundaryFPBean);
                }
            return list;
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[]{SOURCE_CLASS, sourceMethod, exception});
            throw exception;
        }
    }


    /**
     * A null type returns an empty bean with no name, type or lists, before any lookup runs.
     * Otherwise the method finds the group's corporate boundary, gathers the values that boundary
     * already holds for the requested type, and adds the self-overridden and pending-approval
     * values with their counts.
     */
    public CorpBoundaryFPForTypeBean getFalsePositiveBoundaries(Long customGroupID, Long bondaryTypeID, Long customerID) throws Exception {
        String sourceMethod = "getCorpBoundFPforType";

        CorpBoundaryFPForTypeBean corpBoundaryFPBean = new CorpBoundaryFPForTypeBean();
        if (bondaryTypeID == null) {
            return corpBoundaryFPBean;
        }

        try {
            List<WebDomainBean> list1;
            List<DeviceBean> list2;
            List<NetworkPrinterBean> list3;
            List<EmailDomainBean> list4;


            Long corpBoundaryId = null;
            // Only the first corporate boundary ID of the group's DLP policies is used. With no
            // associated policies corpBoundaryId stays null, so alreadyAssociated ends up empty
            // while both false-positive lists are still filled below.
            List<Long> polictIDs = SMPPolicyDataProvider.getInstance().getPolicyIDAssociatedToGroup(customGroupID, "DataLossPrevention");
            if (polictIDs != null && polictIDs.size() != 0) {
                corpBoundaryId = (Long) DlpPolicyUtil.getInstance().getCorpBoundaryIDs(polictIDs).get(0);
            }


            List<String> associated = new ArrayList<>();
            String boundaryTypeName = null;

            // Each branch sets the localized type name and, when a boundary exists, collects the
            // values already in it, so a caller can set them apart from newly reported ones.
            if (bondaryTypeID.equals(DlpFalsePositiveConstants.CB_WEB_DOMAIN_ID)) {
                boundaryTypeName = I18N.getMsg("smp.dlp.boundary.webdomains");
                if (corpBoundaryId != null) {
                    list1 = CorpBoundaryService.getInstance().getWebDomains(null, corpBoundaryId);

                    for (WebDomainBean i : list1) {
                        associated.add(i.getWebdomainVal());
                    }
                }
            } else if (bondaryTypeID.equals(DlpFalsePositiveConstants.CB_DEVICE_ID)) {
                boundaryTypeName = I18N.getMsg("smp.dlp.boundary.stoarge.devices");
                if(corpBoundaryId != null ){
                    list2= CorpBoundaryService.getInstance().getDevices(null, corpBoundaryId,null);
                    for(DeviceBean i : list2){
                        // Storage devices and USB printers both come from getDevices, and
                        // ONLY_DEVICES splits them: device types in that set are listed here, and
                        // every other type is listed under the USB printer branch.
                        if(DlpFalsePositiveConstants.ONLY_DEVICES.contains(i.getDeviceTypeID())){
                            associated.add(i.getDeviceInstancePath());
                        }
                    }
                }
            } else if (bondaryTypeID.equals(DlpFalsePositiveConstants.CB_NET_PRINTER_ID)) {
                boundaryTypeName = I18N.getMsg("smp.dlp.boundary.networkprinters");
                if(corpBoundaryId != null){
                    list3 = CorpBoundaryService.getInstance().getNetworkPrinter(null, corpBoundaryId);
                    for(NetworkPrinterBean i: list3){
                        associated.add(i.getPrinterName());
                    }
                }
            } else if (bondaryTypeID.equals(DlpFalsePositiveConstants.CB_USB_PRINTER_ID)) {
                    boundaryTypeName = I18N.getMsg("smp.dlp.boundary.usbprinters");
                    if (corpBoundaryId != null) {
                        list2=CorpBoundaryService.getInstance().getDevices(null,corpBoundaryId,null);
                        for(DeviceBean i : list2){
                            // The complement of the storage-device filter above, so each device
                            // appears under exactly one of the two types.
                            if(!DlpFalsePositiveConstants.ONLY_DEVICES.contains(i.getDeviceTypeID())) {
                                    associated.add(i.getDeviceInstancePath());
                            }
                        }
                    }
            } else if (bondaryTypeID.equals(DlpFalsePositiveConstants.CB_EMAIL_ID)) {
                boundaryTypeName = I18N.getMsg("smp.dlp.boundary.emaildomains");
                if (corpBoundaryId != null) {
                    list4=CorpBoundaryService.getInstance().getEmailDomains(null,corpBoundaryId);
                    for(EmailDomainBean emailDomain : list4){
                        associated.add(emailDomain.getEmailDomainVal());
                    }
                }
            } else {
                // An unknown type ID fails here, before any field is set. The catch logs it and
                // rethrows, so the caller never gets a half-filled bean.
                throw new Exception("Invalid Boundary Type");
            }
            corpBoundaryFPBean.setBoundaryTypeName(boundaryTypeName);
            corpBoundaryFPBean.setBoundaryType(bondaryTypeID);
            corpBoundaryFPBean.setAlreadyAssociated(associated);

            // Two separate lookups, one per approval status, fill the self-approved and pending
            // lists for the same group and type.
            List<DestinationBean> selfOverridden = getFPCorpBoundaryValues(customGroupID, bondaryTypeID, DlpFalsePositiveConstants.SELF_OVERRIDDEN, customerID);
            List<DestinationBean> pendingApproval = getFPCorpBoundaryValues(customGroupID, bondaryTypeID, DlpFalsePositiveConstants.APPROVAL_PENDING, customerID);

            corpBoundaryFPBean.setSelfApproved(selfOverridden);
            corpBoundaryFPBean.setPendingApproval(pendingApproval);

            return corpBoundaryFPBean;
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[]{SOURCE_CLASS, sourceMethod, exception});
            throw exception;
        }
    }


    /**
     * Turns the value-to-count map into beans, one per entry, in the map's iteration order; an
     * entry mapping some value to 3 becomes a bean with that value and count 3. An empty map gives
     * an empty list.
     */
    public List<DestinationBean> getFPCorpBoundaryValues(Long customGroupID, Long boundaryType, Long approvalStatus, Long customerID) {

        DestinationBean destinationBean;
        List<DestinationBean> list = new ArrayList<>();
        Map<String, Integer> boundaryMap = CorpBoundaryFPUtil.getInstance().getCorpBoundaryValuesforType(customGroupID, boundaryType, approvalStatus, customerID);

        for (Map.Entry<String, Integer> entry : boundaryMap.entrySet()) {
            destinationBean = new DestinationBean();
            destinationBean.setValue(entry.getKey());
            destinationBean.setCount(entry.getValue());
            list.add(destinationBean);
        }


        return list;

    }


    /**
     * Checks run in a fixed order: the boundary type must be in TUNING_VALID_BOUNDARIES, then the
     * action must be approved or ignored and the value list must not be empty. Approval first adds
     * the values to a corporate boundary and then marks the false-positive records. Email domains
     * use their own record update. After that, approval refreshes the onboarding status and fires
     * the boundary listeners, while ignore only writes the ignored events.
     */
    public void updateCorpBoundary(Long customGroupID, CorpBoundaryFPForTypeBean corpBoundaryFPForTypeBean,
                                   List<Long> corpBoundaryIDs, Long customerID, Long userId, String loginName) throws Exception {

        Long actionType = corpBoundaryFPForTypeBean.getActionType();

        Long boundaryType = corpBoundaryFPForTypeBean.getBoundaryType();

        List<String> boundaryValuesList = corpBoundaryFPForTypeBean.getBoundaryValues();

        if (!DlpFalsePositiveConstants.TUNING_VALID_BOUNDARIES.contains(boundaryType)) {
            throw new DCAPIException(DCAPIErrorCodes.INVALID_DATA, "Tuning invalid boundary type");
        }

        // The null test on actionType comes first, so the equals calls after it cannot fail on
        // null. An empty value list is rejected just as an unknown action is.
        if (actionType == null || boundaryValuesList.size() == 0 || !(actionType.equals(DlpFalsePositiveConstants.APPROVED_ACTION)
                || actionType.equals(DlpFalsePositiveConstants.IGNORED_ACTION))) {
            throw new DCAPIException(DCAPIErrorCodes.INVALID_DATA, "Invalid Corporate Boundary Tuning Action");
        }
        if (actionType.equals(DlpFalsePositiveConstants.APPROVED_ACTION)) {


            // Event 40012 and the initiated one-line log are written before the boundary is
            // changed, so they are recorded even if the update below throws.
            DCEventLogUtil.getInstance().addEvent(40012, loginName, null, "smp.dlp.eventlog.pt_cb_initiated", corpBoundaryFPForTypeBean.getBoundaryTypeName(), true);
            DlpOneLineLogUtil.getInstance().policyTuningCBLog(corpBoundaryFPForTypeBean.getBoundaryTypeName(), "PT_CB_INITIATED");

            // Only the first ID in corpBoundaryIDs receives the new values, while the listeners
            // later fire for every ID in the list.
            CorpBoundaryFPUtil.getInstance().updateCorpBoundary(corpBoundaryIDs.get(0), boundaryType, boundaryValuesList, customerID);

        }

        // Email-domain records have a separate update; every other valid type goes through
        // updateCorpBoundaryFP with a null second argument. This runs for both approve and ignore.
        if (boundaryType.equals(DlpFalsePositiveConstants.CB_EMAIL_ID)) {
            CorpBoundaryFPUtil.getInstance().updateEmailDomainFP(customGroupID, userId, boundaryValuesList, actionType);
        } else {
            CorpBoundaryFPUtil.getInstance().updateCorpBoundaryFP(customGroupID, null, userId, boundaryValuesList, actionType);
        }

        // Listeners fire only after the false-positive records are updated, so they see the final
        // state.
        if (actionType.equals(DlpFalsePositiveConstants.APPROVED_ACTION)) {
            DlpOnboardService.getInstance().updatePolicyTuningOnboardStatus(userId);
            invokeCorpBoundaryListeners(userId, corpBoundaryIDs, customerID);

        } else {
            DCEventLogUtil.getInstance().addEvent(40014, loginName, null, "smp.dlp.eventlog.pt_cb_ignored", corpBoundaryFPForTypeBean.getBoundaryTypeName(), true);
            DlpOneLineLogUtil.getInstance().policyTuningCBLog(corpBoundaryFPForTypeBean.getBoundaryTypeName(), "PT_CB_IGNORED");

        }


    }



    /**
     * Builds one Properties object holding the current time, the user ID, the current login name
     * and invokedBy 2. That same object is passed to every event, one CorpBoundaryEvent per ID,
     * each dispatched with second argument 1. An empty ID list fires no events.
     */
    public void invokeCorpBoundaryListeners(Long userId, List<Long> corpBoundaryIds, Long customerID) throws Exception {

        Long currentTime = System.currentTimeMillis();
        Properties props = new Properties();
        props.put("performedTime", currentTime);
        props.put("userID", userId);
        props.put("userName", ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName());
        props.put("invokedBy", 2);

        CorpBoundaryEvent corpBoundaryEvent;

        for (Long corpBoundaryId : corpBoundaryIds) {
            corpBoundaryEvent = new CorpBoundaryEvent(corpBoundaryId, customerID, props);
            CorpBoundaryHandler.getInstance().invokeCorpBoundaryListeners(corpBoundaryEvent, 1);
        }
    }



    /**
     * Content rules arrive as a list of maps and context rules as a name-to-count map. Each group
     * is wrapped only when it has entries, so the result has zero, one or two wrappers, with
     * contentBased always before contextBased. Failures are logged and rethrown.
     */
    public List<FalsePositiveRuleWrapperBean> getFalsePositiveRules(Long customGroupID, Long customerID) throws Exception {
        String sourceMethod = "getFalsePositiveRules";

        Map<String, Object> contextMap=new HashMap<>();
        List<FalsePositiveRuleWrapperBean> result = new ArrayList<>();
        List<FalsePositiveRuleBean> contentBased = new ArrayList<>();
        List<FalsePositiveRuleBean> contextBased = new ArrayList<>();
        try {
            List<Map<String, Object>> dataClassifications = DataClassificationFPUtil.getInstance().getContentRulesFalsePositives(customGroupID, customerID);

            for (Map<String, Object> element : dataClassifications) {
                FalsePositiveRuleBean falsePositiveRuleBean = new FalsePositiveRuleBean();
                falsePositiveRuleBean.setRuleID((Long) element.get("ruleId"));
                falsePositiveRuleBean.setName((String) element.get("name"));
                falsePositiveRuleBean.setFalsePositiveCount((Integer) element.get("count"));
                // True only when the stored type equals the Integer 1; a null or any other value
                // gives a standard rule.
                falsePositiveRuleBean.setCustomRule((element.get("type") != null && element.get("type").equals(1)));
                falsePositiveRuleBean.setSubRuleType((Integer) element.get("subRuleType"));
                contentBased.add(falsePositiveRuleBean);

            }

            contextMap = DataClassificationFPUtil.getInstance().getContextRulesFalsePositives(customGroupID, customerID);

            // Context entries carry only a name and a count, with no rule ID, custom flag or
            // sub-rule type.
            for (String key : contextMap.keySet()) {
                FalsePositiveRuleBean falsePositiveRuleBean = new FalsePositiveRuleBean();
                falsePositiveRuleBean.setName(key);
                falsePositiveRuleBean.setFalsePositiveCount((Integer) contextMap.get(key));
                contextBased.add(falsePositiveRuleBean);

            }

            if(!contentBased.isEmpty()) {
                FalsePositiveRuleWrapperBean contentBasedBean = new FalsePositiveRuleWrapperBean();
                contentBasedBean.setName("contentBased");
                contentBasedBean.setRuleDetails(contentBased);
                result.add(contentBasedBean);
            }
            if(!contextBased.isEmpty()) {
                FalsePositiveRuleWrapperBean contextBasedBean = new FalsePositiveRuleWrapperBean();
                contextBasedBean.setName("contextBased");
                contextBasedBean.setRuleDetails(contextBased);
                result.add(contextBasedBean);
            }


        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[]{SOURCE_CLASS, sourceMethod, exception});
            throw exception;
        }

        return result;
    }


    /**
     * Asks getFPReportedResources for one rule by passing null source types, then attaches that
     * rule's info for the group. Both lists are always set, even when empty.
     */
    public DataClassFPBean getContentFalsePositives(Long customGroupID, Long ruleID, Long customerID) throws Exception {
        String sourceMethod = "getDataClassificationFPforRuleId";

        DataClassFPBean dataClassFPBean = new DataClassFPBean();

        try {
            Map<String, List<DataClassResourceBean>> fpReportedMap = getFPReportedResources(customGroupID, ruleID, null, customerID);

            List<DataClassResourceBean> selfOverriddenDataClass = fpReportedMap.get("overridden");
            List<DataClassResourceBean> pendingApprovedDataClass = fpReportedMap.get("approvalPending");

            dataClassFPBean.setSelfApproved(selfOverriddenDataClass);
            dataClassFPBean.setPendingApproval(pendingApprovedDataClass);

            dataClassFPBean.setRuleInfo(DataClassificationService.getInstance().getRuleInfo(ruleID, customGroupID));


        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[]{SOURCE_CLASS, sourceMethod, exception});
            throw exception;
        }

        return dataClassFPBean;
    }


    /**
     * The context view has no rule ID: the source-group label becomes the source-type filter, and
     * the rule info is fetched with null IDs, after which its rule name is replaced by the label
     * itself.
     */
    public DataClassFPBean getContextFalsePositives(Long customGroupID, String sourceGroup, Long customerID) throws Exception {
        String sourceMethod = "getContextFalsePositives";
        DataClassFPBean dataClassFPBean = new DataClassFPBean();

        // Runs outside the try, so a failure here reaches the caller without this method's log
        // line.
        List<Long> sourceTypes = getSourceTypes(sourceGroup);

        try {
            Map<String, List<DataClassResourceBean>> fpReportedMap = getFPReportedResources(customGroupID, null, sourceTypes, customerID);
            List<DataClassResourceBean> selfOverriddenDataClass = fpReportedMap.get("overridden");
            List<DataClassResourceBean> pendingApprovedDataClass = fpReportedMap.get("approvalPending");
            dataClassFPBean.setSelfApproved(selfOverriddenDataClass);
            dataClassFPBean.setPendingApproval(pendingApprovedDataClass);


            dataClassFPBean.setRuleInfo(DataClassificationService.getInstance().getRuleInfo(null,null));
            dataClassFPBean.getRuleInfo().setDataRuleName(sourceGroup);


        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[]{SOURCE_CLASS, sourceMethod, exception});
            throw exception;
        }

        return dataClassFPBean;
    }

    /**
     * Runs the query built by the util on a new connection and reads each row into a bean. Rows
     * are split by OVERRIDE_TYPE, and both result keys are always present, holding empty lists
     * when no row matches. The DataSet and the connection are closed in finally on success and
     * failure alike.
     */
    public Map<String, List<DataClassResourceBean>> getFPReportedResources(Long customGroupID, Long ruleID, List<Long> sourceTypes, Long customerID) throws Exception {

        String sourceMethod = "getFPReportedResources";
        DataSet dataSet = null;
        Connection conn = null;
        List<DataClassResourceBean> overridden = new ArrayList<>();
        List<DataClassResourceBean> pendingApproval = new ArrayList<>();
        Map<String, List<DataClassResourceBean>> result = new HashMap<>();
        try {
            SelectQuery selectQuery = DataClassificationFPUtil.getInstance().getFPReportedResourcesDO(customGroupID, ruleID, sourceTypes, customerID);

            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            conn = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(selectQuery, conn);
            DataClassResourceBean resourceBean;

            if (dataSet != null) {

                while (dataSet.next()) {

                    resourceBean = new DataClassResourceBean();

                    String fileName = (String) dataSet.getValue("FILE_NAME");

                    resourceBean.setResourceName((String) dataSet.getValue("NAME"));
                    resourceBean.setEventTime((Long) dataSet.getValue("EVENT_TIME"));

                    // With a rule ID, rows carry an occurrence count. Without one, the source-type
                    // filter picks the column that names the source: DATARULE_NAME when
                    // EXTENSION_MATCH is among the types, otherwise SOURCE_VALUE. An empty
                    // source-type list leaves the source name unset.
                    if (ruleID != null) {
                        resourceBean.setOccurrenceCount((Long) dataSet.getValue("NO_OF_OCCURRENCES"));
                    } else if (!sourceTypes.isEmpty()) {
                        if (sourceTypes.contains(DlpEventReportConstants.EXTENSION_MATCH)) {
                            resourceBean.setSourceName((String) dataSet.getValue("DATARULE_NAME"));
                        } else {
                            resourceBean.setSourceName((String) dataSet.getValue("SOURCE_VALUE"));
                        }

                    }

                    // Email-boundary rows get card type 1 and the message headers. The FILE_NAME
                    // markers "<email_body>" and "<email_subject>" show where the match was found:
                    // a body match sets the sensitive-body flag and leaves the file name unset,
                    // and a subject match shows a localized label as the file name.
                    if (dataSet.getValue("BOUNDARY_TYPE").equals(DlpFalsePositiveConstants.CB_EMAIL_ID)) {
                        resourceBean.setCardType(1);
                        resourceBean.setFrom((String) dataSet.getValue("EMAIL_FROM"));
                        resourceBean.setTo((String) dataSet.getValue("EMAIL_TO"));
                        resourceBean.setCc((String) dataSet.getValue("EMAIL_CC"));
                        resourceBean.setBcc((String) dataSet.getValue("EMAIL_BCC"));
                        resourceBean.setSubject((String) dataSet.getValue("EMAIL_SUBJECT"));
                        if (fileName.equals("<email_body>")) {
                            resourceBean.setEmailBodySensitive(Boolean.TRUE);
                        } else if (fileName.equals("<email_subject>")) {
                            resourceBean.setFileName(I18N.getMsg("smp.dlp.transformer.email.subject"));
                        } else {
                            resourceBean.setFileName(fileName);
                        }
                    } else {
                        resourceBean.setCardType(0);
                        resourceBean.setFileName(fileName);
                    }

                    // Any override type other than SELF_OVERRIDDEN is treated as pending approval.
                    if (dataSet.getValue("OVERRIDE_TYPE").equals(DlpFalsePositiveConstants.SELF_OVERRIDDEN)) {
                        resourceBean.setOverridden(Boolean.TRUE);
                        overridden.add(resourceBean);
                    } else {
                        resourceBean.setOverridden(Boolean.FALSE);
                        pendingApproval.add(resourceBean);
                    }
                }
            }

            result.put("overridden", overridden);
            result.put("approvalPending", pendingApproval);

        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[]{SOURCE_CLASS, sourceMethod, exception});
            throw exception;
        } finally {
            // The DataSet is closed before the connection it was read from, and each is closed
            // only if it was actually opened.
            if (dataSet != null) {
                {
                    dataSet.close();
                }
            }
            if (conn != null) {
                {
                    conn.close();
                }
            }

        }

        return result;
    }




    /**
     * Steps run in order: gather data group IDs, check the user's scope, check the action is one
     * of four allowed values, and confirm the groups belong to the rule. Then pick the target
     * custom groups, work out the tuning count and tune the false-positive records. Only after
     * that is the rule itself updated or the ignore logged. Any failure is logged and rethrown.
     */
    public void updateFalsePositiveRule(DataClassFPBean dataClassFPBean,Long userId,
                                        Long customerID,String loginName, String ruleName, Long customGroupID, Boolean isAdmin) throws Exception {
        String sourceMethod = "updateFalsePositiveRule";

        Long currentTime = System.currentTimeMillis();

        try {
            Long actionType = dataClassFPBean.getActionType();
            Long ruleID = dataClassFPBean.getRuleInfo().getDataRuleId();
            List<Long> dataGroupIDs = filterDataGroupIds(dataClassFPBean.getRuleInfo().getDataGroups());

            // The scope check comes before action validation, so a user without scope gets
            // UNAUTHORIZED even when the action is also invalid.
            if(!DlpCGResourceUtil.getInstance().validateScopeForUser(userId, dataGroupIDs, isAdmin)){
                throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized", new String[0]);
            }

            if (actionType == null || !(actionType.equals(DlpFalsePositiveConstants.RULE_TUNED) || actionType.equals(DlpFalsePositiveConstants.REMOVE_RULE) || actionType.equals(DlpFalsePositiveConstants.IGNORED_ACTION)
                    || actionType.equals(DlpFalsePositiveConstants.REPORT_DCME) )) {
                throw new DCAPIException(DCAPIErrorCodes.INVALID_DATA, "Invalid Data Classification Tuning Action");
            }

            // Every requested data group ID must be a key of the returned map. A null map, or a
            // null rule ID as in context tuning, skips this check.
            if (ruleID != null) {
                HashMap<Long, Long> map = DataClassificationService.getInstance().getAssociatedDataGroupIds(Collections.singletonList(ruleID));
                if (map != null && !map.keySet().containsAll(dataGroupIDs)) {
                    throw new DCAPIException(DCAPIErrorCodes.INVALID_DATA, "Few DataGroup Ids are not associated to the rule ID");
                }
            }
            // Custom groups named in the rule info take precedence. When none are given, the group
            // from the request is the only target, which relies on filterCustomGroupIds returning
            // a list that can be added to.
            List<Long> customGroupIDs = filterCustomGroupIds(dataClassFPBean.getRuleInfo().getCustomGroups());
            if(customGroupIDs.isEmpty()){
                customGroupIDs.add(customGroupID);
            }
            Long occurrenceCount = dataClassFPBean.getRuleInfo().getNoOfOccurrence();
            // The occurrence count is passed as the tuning count only when the occurrence changed
            // and the sub-rule did not. For example, occurrence modified, sub-rule unchanged and
            // count 5 gives 5, but if the sub-rule also changed it gives null.
            Long tuningCount = (dataClassFPBean.isOccurrenceModified() && !dataClassFPBean.isSubRuleModified()) ? occurrenceCount : null;
            // The rule name is looked up as a source-group label, so a name that matches none of
            // the five labels gives an empty list.
            List<Long> sourceTypes = getSourceTypes(ruleName);

            DataClassificationFPUtil.getInstance().tuneFalsePositiveRule(customGroupIDs, userId, ruleID, actionType, currentTime, tuningCount, sourceTypes, customerID);


            // Only a non-ignored action with a rule ID changes the rule itself and logs event
            // 40015. Every other case, including tuning with no rule ID, takes the branch that
            // logs the ignored event 40017.
            if (!(actionType.equals(DlpFalsePositiveConstants.IGNORED_ACTION))  && ruleID != null) {

                DCEventLogUtil.getInstance().addEvent(40015, loginName, null, "smp.dlp.eventlog.pt_rule_initiated", ruleName, true);
                DlpOneLineLogUtil.getInstance().policyTuningRuleLog(ruleName, "PT_RULE_INITIATED");

                // The second argument is true for every action except RULE_TUNED, so REMOVE_RULE
                // and REPORT_DCME pass true here.
                DataClassificationService.getInstance().updateFalsePositiveRule(dataClassFPBean.getRuleInfo(), !(actionType.equals(DlpFalsePositiveConstants.RULE_TUNED)), occurrenceCount, dataGroupIDs, userId, customerID, currentTime);

                if(actionType.equals(DlpFalsePositiveConstants.REPORT_DCME)){
                   // Mail is triggered only for rule IDs below USER_DEFINED_LIMIT; reports on
                   // rules at or above that limit send nothing.
                   if ( ruleID < DlpConstants.USER_DEFINED_LIMIT ){
                     DataClassificationFPUtil.getInstance().triggerMailToME(ruleID);
                   }
                }
            } else {
                DCEventLogUtil.getInstance().addEvent(40017, loginName, null, "smp.dlp.eventlog.pt_rule_ignored", ruleName, true);
                DlpOneLineLogUtil.getInstance().policyTuningRuleLog(ruleName, "PT_RULE_IGNORED");


            }

            if (actionType == DlpFalsePositiveConstants.RULE_TUNED) {
                DlpOnboardService.getInstance().updatePolicyTuningOnboardStatus(userId);
            }


        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[]{SOURCE_CLASS, sourceMethod, exception});
            throw exception;
        }


    }

    /**
     * Converts each group's ID with Long.valueOf, keeping the input order and any duplicates. An
     * empty input gives an empty list.
     */
    private List<Long> filterDataGroupIds(List<DataGroupDetailBean> dataGroups) {
        List<Long> dataGroupIds = new ArrayList<>();

        for(DataGroupDetailBean bean : dataGroups) {
            dataGroupIds.add(Long.valueOf(bean.getDataGroupId()));
        }

        return dataGroupIds;
    }

    /**
     * Collects each custom group's resource ID into a new, modifiable list, keeping the input
     * order.
     */
    private List<Long> filterCustomGroupIds(List<CustomGroupBean> customGroups) {
        List<Long> customGroupIDs = new ArrayList<>();

        for(CustomGroupBean bean : customGroups) {
            customGroupIDs.add(bean.getResourceID());
        }

        return customGroupIDs;
    }

    /**
     * Matches the label exactly and case-sensitively. For example, "Work Domains" yields the
     * work-domain and work-domain clipboard sources, "Enterprise Apps" yields one source, and any
     * unknown label yields an empty list.
     */
    private List<Long> getSourceTypes(String sourceGroup) {
        List<Long> sourceTypes = new ArrayList<>();
        if (sourceGroup.equals("Email Domains")) {
            sourceTypes.add(DlpEventReportConstants.OUTLOOK_APPLICATION_SOURCE);
            sourceTypes.add(DlpEventReportConstants.OUTLOOK_CLIPBOARD_SOURCE);
        } else if (sourceGroup.equals("Work Domains")) {
            sourceTypes.add(DlpEventReportConstants.WORK_DOMAIN_SOURCE);
            sourceTypes.add(DlpEventReportConstants.WORK_DOMAIN_CLIPBOARD_SOURCE);
        } else if (sourceGroup.equals("Enterprise Apps")) {
            sourceTypes.add(DlpEventReportConstants.WORK_APPLICATION_SOURCE);
        } else if (sourceGroup.equals("File Extension Rules")) {
            sourceTypes.add((DlpEventReportConstants.EXTENSION_MATCH));
        } else if(sourceGroup.equals("Password-Protected File")) {
            sourceTypes.add(DlpEventReportConstants.PASSWORD_FILE_SOURCE);
        }
        return sourceTypes;
    }


    /**
     * Reads the boundary and classification false-positive counts along with the per-user
     * parameter FP_USER_ plus the user ID. The returned flag reflects the parameter as it was
     * before this call.
     */
    public FalsePositiveModuleBean getFPModuleDetails(Long customGroupID,Long userID,Long customerID) throws Exception {
        String sourceMethod = "getFPModuleDetails";


        try {
            Integer fpCBcount = CorpBoundaryFPUtil.getInstance().getCorpBoundFPCount(customGroupID);
            Integer fpDCcount = DataClassificationFPUtil.getInstance().getDataClassFPCount(customGroupID);

            String paramValue = DlpParamUtil.getDlpCustomerParamFromDB("FP_USER_"+userID,customerID);

            Boolean userEducated = (paramValue != null && paramValue.equals("true"));

            // Writes "true" when the user was not yet educated or when any false positive exists.
            // For example, a first call with no parameter and counts 0 and 0 returns false and
            // stores "true". A second call with zero counts then returns true and writes nothing.
            if(!userEducated || fpCBcount > 0 || fpDCcount > 0 ) {
                DlpParamUtil.updateDlpCustomerParam("FP_USER_"+userID,"true",customerID);
            }

            return new FalsePositiveModuleBean(fpCBcount,fpDCcount,userEducated);
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[]{SOURCE_CLASS, sourceMethod, exception});
            throw exception;
        }



    }

    /**
     * Loads one email DLP record with its resource. An empty DataObject leaves every field unset
     * except none at all. Exceptions are logged but not rethrown, so the caller gets whatever
     * fields were filled before the failure.
     */
    public EmailBean getEmailDetail(Long detailID) {
        String sourceMethod = "getEmailDlPDetails";

        EmailBean emailBean = new EmailBean();
        try {
            DataObject dataObject = FalsePositiveUtil.getInstance().getEmailDlPDetails(detailID);

            if(!dataObject.isEmpty()) {
                Row emailRow = dataObject.getFirstRow("EmailDLP");
                Row resourceRow = dataObject.getFirstRow("Resource");

                emailBean.setDetailID(detailID);
                emailBean.setResourceName((String) resourceRow.get("NAME"));
                emailBean.setFrom((String)emailRow.get("EMAIL_FROM"));
                emailBean.setTo((String)emailRow.get("EMAIL_TO"));
                emailBean.setBcc((String)emailRow.get("EMAIL_BCC"));
                emailBean.setCc((String)emailRow.get("EMAIL_CC"));
                emailBean.setSubject((String)emailRow.get("EMAIL_SUBJECT"));
                emailBean.setBody((String)emailRow.get("EMAIL_BODY"));
                emailBean.setEmailSentBy((String)emailRow.get("USER"));
                emailBean.setEmailSentTime((Long)emailRow.get("EMAIL_SENT_TIME"));
                String attachments = (String) emailRow.get("ATTACHMENTS");
                // The stored attachment list is split on ", ", so "a, b" becomes two entries, and
                // an empty string becomes an empty list rather than one blank name.
                if(attachments.isEmpty()) {
                    emailBean.setAttachment(new ArrayList<>());
                } else {
                    emailBean.setAttachment(Arrays.asList(attachments.split(", ")));
                }

                // Three known event types map to their own localized status; any other value is
                // shown with the false-positive-reported label.
                Long status = (Long)emailRow.get("EVENT_TYPE");
                if(status.equals(DlpFalsePositiveConstants.ALLOWED)) {
                    emailBean.setEmailStatus(I18N.getMsg("smp.dlp.allowed"));
                } else if(status.equals(DlpFalsePositiveConstants.BLOCKED)) {
                    emailBean.setEmailStatus(I18N.getMsg("smp.dlp.blocked"));
                } else if(status.equals(DlpFalsePositiveConstants.OVERRIDE_SELF)) {
                    emailBean.setEmailStatus(I18N.getMsg("smp.dlp.self.override"));
                }else {
                    emailBean.setEmailStatus(I18N.getMsg("smp.dlp.report.fp.reported"));
                }
            }

        } catch(Exception e) {
            LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[]{SOURCE_CLASS, sourceMethod, e});
        }
        return emailBean;
    }

}
