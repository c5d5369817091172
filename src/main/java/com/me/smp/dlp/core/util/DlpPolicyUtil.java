/*
 * Reads, writes and deletes data loss prevention policies held in the Policy and DLPPolicyDetails
 * tables, with their data group, file extension and customer link rows. It also maps a corporate
 * boundary or data group back to the policies or collections that use it. The add/modify path
 * collects new rows in one DataObject and writes them with a single add; only the modify path
 * opens a transaction around its update, deletes and add. The write and delete methods report
 * failures to the event log and the one-line log and then rethrow. The lookup methods that return
 * lists log the error instead and return what they have collected, often an empty list.
 */
package com.me.smp.dlp.core.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.dc.server.factory.DLPApiFactoryProvider;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.resource.ResourceDataProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.smp.common.collections.SMPPolicyDataProvider;
import com.me.smp.dlp.api.v1.service.DlpPolicyDeployService;
import com.me.smp.dlp.core.filehandling.DLPMetaDataUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds no per-call state, so one shared instance can serve every caller; all data lives in the
 * database.
 */
public class DlpPolicyUtil {
    /**
     * Created on the first getInstance call and reused after that.
     */
    private static DlpPolicyUtil dlpPolicyUtil;

    private static final Logger LOGGER = Logger.getLogger("DataLossPreventionLogger");
    /**
     * Passed as the first argument of every log message so entries can be traced to this class.
     */
    private static final String SOURCE_CLASS = DlpPolicyUtil.class.getName();

    /**
     * Creates the instance lazily on the first call; every later call returns that same object.
     */
    public static DlpPolicyUtil getInstance() {
        if (dlpPolicyUtil == null) {
            dlpPolicyUtil = new DlpPolicyUtil();
        }
        return dlpPolicyUtil;
    }

    /**
     * Builds the name by appending the ID to a fixed prefix; for example resourceID 42 gives
     * "Default_DlpPolicy_CustomGroup_42", and a null ID gives a name ending in "null".
     */
    public String getDefaultPolicyName(Long resourceID) {
        return "Default_DlpPolicy_CustomGroup_" + resourceID;
    }

    /**
     * Looks up the resource's display name and passes it as the only argument to the localized
     * description template, so the text follows the server's message bundle.
     */
    public String getDefaultPolicyDescription(Long resourceID) throws Exception {
        String resourceName = ResourceDataProvider.getResourceName(resourceID);

        String dlpPolicyDescription = I18N.getMsg("smp.dlp.defaultpolicy.cg_description", new Object[]{resourceName});

        return dlpPolicyDescription;
    }

    /**
     * policyIDs must not be null, because toArray is called on it directly. The returned
     * DataObject holds rows from every selected table, so callers read each part with getRows on
     * its table name.
     */
    public DataObject getDlpPolicyDataFromDB(List<Long> policyIDs) throws DataAccessException {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Policy"));

        selectQuery.setCriteria(new Criteria(Column.getColumn("Policy", "POLICY_ID"), policyIDs.toArray(), 8));

        // The joins from Policy to DLPPolicyDetails through to LeakPrevention use join type 2. The
        // two file extension joins below use type 1, so the extension tables are joined
        // differently from the rest.
        selectQuery.addJoin(new Join("Policy", "DLPPolicyDetails", new String[]{"POLICY_ID"}, new String[]{"DLP_POLICY_ID"}, 2));

        selectQuery.addJoin(new Join("DLPPolicyDetails", "CorporateBoundary", new String[]{"BOUNDARY_ID"}, new String[]{"BOUNDARY_ID"}, 2));

        selectQuery.addJoin(new Join("DLPPolicyDetails", "DLPPolicyToClassificationRel", new String[]{"DLP_POLICY_ID"}, new String[]{"DLP_POLICY_ID"}, 2));

        selectQuery.addJoin(new Join("DLPPolicyToClassificationRel", "DataGroup", new String[]{"DATAGROUP_ID"}, new String[]{"DATAGROUP_ID"}, 2));

        selectQuery.addJoin(new Join("DLPPolicyDetails", "LeakPrevention", new String[]{"PREVENTION_ID"}, new String[]{"PREVENTION_ID"}, 2));

        selectQuery.addJoin(new Join("DLPPolicyDetails", "DLPPolicyToFileExtensionRel", new String[]{"DLP_POLICY_ID"}, new String[]{"DLP_POLICY_ID"}, 1));

        selectQuery.addJoin(new Join("DLPPolicyToFileExtensionRel", "DLPFileExtensions", new String[]{"EXTENSION_ID"}, new String[]{"EXTENSION_ID"}, 1));

        selectQuery.addSelectColumn(Column.getColumn("Policy", "*"));
        selectQuery.addSelectColumn(Column.getColumn("DLPPolicyDetails", "*"));
        selectQuery.addSelectColumn(Column.getColumn("CorporateBoundary", "*"));
        selectQuery.addSelectColumn(Column.getColumn("LeakPrevention", "*"));
        selectQuery.addSelectColumn(Column.getColumn("DataGroup", "*"));
        selectQuery.addSelectColumn(Column.getColumn("DLPPolicyToFileExtensionRel", "*"));
        selectQuery.addSelectColumn(Column.getColumn("DLPFileExtensions", "*"));

        return SyMUtil.getPersistence().get(selectQuery);
    }

    /**
     * Walks Collection to CfgDataToCollection to CFGDataToPolicy to Policy and returns only the
     * POLICY_ID and POLICY_META_FILE of the policies reached from one collection.
     */
    public DataObject getDlpPolicyMetaJSONData(Long collectionID) throws DataAccessException {

        // An ID below 1 returns null without running a query; for example 0 or -5 gives null. A
        // null collectionID throws on unboxing before this check can run.
        if (collectionID < 1) {
            return null;
        }
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Collection"));

        selectQuery.addJoin(new Join("Collection", "CfgDataToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, 2));

        selectQuery.addJoin(new Join("CfgDataToCollection", "CFGDataToPolicy", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, 2));

        selectQuery.addJoin(new Join("CFGDataToPolicy", "Policy", new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, 2));

        selectQuery.setCriteria(new Criteria(new Column("Collection", "COLLECTION_ID"), collectionID, 0));

        selectQuery.addSelectColumn(new Column("Policy", "POLICY_ID"));
        selectQuery.addSelectColumn(new Column("Policy", "POLICY_META_FILE"));

        return SyMUtil.getPersistence().get(selectQuery);
    }


    /**
     * policyMap must carry "classificationIDs" and "contentFileExtensionIDs" as lists, which may
     * be empty. On modify it must also carry "policyID". isModify must not be null because it is
     * unboxed. Returns the stored policy ID, or 0 when a modify targets a policy that does not
     * exist.
     */
    public Long addUpdateDlpPolicyData(HashMap<String, Object> policyMap, Boolean isModify, Long customerID) throws Exception {
        String sourceMethod = "addUpdateDlpPolicyData";
        // Stays 0 until a modify has been written or the add has returned, so failure logs before
        // that point report 0.
        Long policyID = 0L;
        Long resourceId = null;
        String loginName = "";
        String customGroupName = "";
        // Tracks whether this call began a transaction, so the catch block rolls back only what it
        // opened.
        boolean transactionStarted = false;

        try {
            resourceId = (Long) policyMap.get("resourceID");

            loginName = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();

            customGroupName = (String) policyMap.get("name");

            DataObject policyDO = DataAccess.constructDataObject();

            String baseTable = "Policy";

            Row policyRow;

            if (isModify) {
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(baseTable));
                selectQuery.addJoin(new Join(baseTable, "DLPPolicyDetails", new String[]{"POLICY_ID"}, new String[]{"DLP_POLICY_ID"}, 2));

                selectQuery.addSelectColumn(new Column(baseTable, "*"));
                selectQuery.addSelectColumn(new Column("DLPPolicyDetails", "*"));

                Criteria criteria = new Criteria(new Column(baseTable, "POLICY_ID"), policyMap.get("policyID"), 0);

                selectQuery.setCriteria(criteria);

                // The existing rows are read before the transaction starts, so an unknown ID
                // returns 0 without opening or rolling back anything.
                DataObject policyDBDO = SyMUtil.getPersistence().get(selectQuery);

                if (policyDBDO == null || policyDBDO.isEmpty()) {
                    LOGGER.log(Level.WARNING, "{0} {1} Invalid PolicyID. So can't be edited.", new Object[]{SOURCE_CLASS, sourceMethod});
                    return policyID;
                }

                DataAccess.getTransactionManager().begin();
                transactionStarted = true;

                policyRow = policyDBDO.getRow(baseTable);

                // setPolicyRow is called with true here and with false on the add path, so the
                // shared provider fills in either an edit or a new row.
                policyRow = SMPPolicyDataProvider.getInstance().setPolicyRow(policyRow, policyMap, true);

                policyDBDO.updateRow(policyRow);

                Row dlpPolicyRow = policyDBDO.getRow("DLPPolicyDetails");

                // Keeps DLP_POLICY_ID equal to the policy's own POLICY_ID, which is what the joins
                // in this class rely on.
                dlpPolicyRow.set("DLP_POLICY_ID", policyRow.get("POLICY_ID"));
                dlpPolicyRow.set("BOUNDARY_ID", policyMap.get("boundaryID"));
                dlpPolicyRow.set("PREVENTION_ID", policyMap.get("leakPreventionID"));
                dlpPolicyRow.set("AUTO_OVERRIDE", policyMap.get("autoOverride"));
                dlpPolicyRow.set("AUTO_CLASSIFY", policyMap.get("autoClassify"));
                dlpPolicyRow.set("MAIL_NOTIFY", policyMap.get("mailNotify"));
                dlpPolicyRow.set("PREVIEW_PANE_RESTRICTION", policyMap.get("previewPaneRestriction"));
                dlpPolicyRow.set("GUEST_BROWSER_RESTRICTION", policyMap.get("guestBrowserRestriction"));
                dlpPolicyRow.set("INCOGNITO_BROWSER_RESTRICTION", policyMap.get("incognitoBrowserRestriction"));
                dlpPolicyRow.set("CLIPBOARD_RESTRICTION", policyMap.get("clipboardRestriction"));
                dlpPolicyRow.set("PASSWORD_FILE_RESTRICTION", policyMap.get("passwordFileRestriction"));
                policyDBDO.updateRow(dlpPolicyRow);

                // On modify the Policy and DLPPolicyDetails rows are written here by update.
                // policyDO is a separate object and only collects the new mapping and customer
                // rows for the add at the end. The update and the add are separate writes in one
                // transaction.
                policyDBDO = SyMUtil.getPersistence().update(policyDBDO);
                // On modify the returned ID is read back from the updated DataObject, not from
                // policyMap.
                policyID = (Long) policyDBDO.getFirstRow(baseTable).get("POLICY_ID");
            } else {
                // On add no transaction is begun here. The Policy, DLPPolicyDetails, mapping and
                // customer rows all go into policyDO and are persisted by the single add near the
                // end.
                policyRow = new Row(baseTable);

                // setPolicyRow must run before the child rows are built, because each of them
                // copies POLICY_ID from policyRow.
                policyRow = SMPPolicyDataProvider.getInstance().setPolicyRow(policyRow, policyMap, false);

                policyDO.addRow(policyRow);

                Row dlpPolicyRow = new Row("DLPPolicyDetails");

                dlpPolicyRow.set("DLP_POLICY_ID", policyRow.get("POLICY_ID"));
                dlpPolicyRow.set("BOUNDARY_ID", policyMap.get("boundaryID"));
                dlpPolicyRow.set("PREVENTION_ID", policyMap.get("leakPreventionID"));
                dlpPolicyRow.set("AUTO_OVERRIDE", policyMap.get("autoOverride"));
                dlpPolicyRow.set("AUTO_CLASSIFY", policyMap.get("autoClassify"));
                dlpPolicyRow.set("MAIL_NOTIFY", policyMap.get("mailNotify"));
                dlpPolicyRow.set("PREVIEW_PANE_RESTRICTION", policyMap.get("previewPaneRestriction"));
                dlpPolicyRow.set("GUEST_BROWSER_RESTRICTION", policyMap.get("guestBrowserRestriction"));
                dlpPolicyRow.set("INCOGNITO_BROWSER_RESTRICTION", policyMap.get("incognitoBrowserRestriction"));
                dlpPolicyRow.set("CLIPBOARD_RESTRICTION", policyMap.get("clipboardRestriction"));
                dlpPolicyRow.set("PASSWORD_FILE_RESTRICTION", policyMap.get("passwordFileRestriction"));

                policyDO.addRow(dlpPolicyRow);
            }

            // On modify the mapping rows are replaced, not merged: every existing row for the
            // policy is deleted, then the loops below add the current lists. This delete runs in
            // the same transaction as the add at the end, so a failure in between rolls it back.
            if (isModify) {
                DlpCommonUtil.getInstance().deleteRecord("DLPPolicyToClassificationRel", "DLP_POLICY_ID", policyRow.get("POLICY_ID"));

                DlpCommonUtil.getInstance().deleteRecord("DLPPolicyToFileExtensionRel", "DLP_POLICY_ID", policyRow.get("POLICY_ID"));
            }

            // The cast assumes the map holds a list of Long. A missing key gives null and the loop
            // throws, while an empty list adds no classification rows.
            for (Long dataGroupID : (ArrayList<Long>) policyMap.get("classificationIDs")) {
                Row row = new Row("DLPPolicyToClassificationRel");

                row.set("DLP_POLICY_ID", policyRow.get("POLICY_ID"));
                row.set("DATAGROUP_ID", dataGroupID);
                policyDO.addRow(row);
            }

            // Each extension ID becomes one DLPPolicyToFileExtensionRel row; for example IDs [3,
            // 7] add two rows linking this policy to extensions 3 and 7.
            for (Long extenID : (ArrayList<Long>) policyMap.get("contentFileExtensionIDs")) {
                Row row = new Row("DLPPolicyToFileExtensionRel");

                row.set("DLP_POLICY_ID", policyRow.get("POLICY_ID"));
                row.set("EXTENSION_ID", extenID);
                policyDO.addRow(row);
            }

            // On modify the existing link between this policy and this customer is deleted first,
            // so the row added below does not sit beside the old one. The delete filters on both
            // the policy ID and customerID.
            if (isModify) {
                Criteria criteria = new Criteria(new Column("PolicyToCustomerRel", "POLICY_ID"), policyMap.get("policyID"), 0);

                criteria = criteria.and(new Criteria(new Column("PolicyToCustomerRel", "CUSTOMER_ID"), customerID, 0));

                DeleteQuery deleteQuery = new DeleteQueryImpl("PolicyToCustomerRel");

                deleteQuery.setCriteria(criteria);

                SyMUtil.getPersistence().delete(deleteQuery);
            }

            Row policyToCustomerRelROW = new Row("PolicyToCustomerRel");

            policyToCustomerRelROW.set("CUSTOMER_ID", customerID);

            // On modify this uses the ID read back after the update; on add it uses the value set
            // on the new policyRow.
            policyToCustomerRelROW.set("POLICY_ID", isModify ? policyID : policyRow.get("POLICY_ID"));

            policyDO.addRow(policyToCustomerRelROW);

            // The add also writes the new rows of the modify path, so on modify it is the last
            // write inside the open transaction.
            policyDO = SyMUtil.getPersistence().add(policyDO);

            if (transactionStarted) {
                // The flag is cleared before commit, so an exception thrown by commit itself does
                // not lead to a rollback call in the catch block.
                transactionStarted = false;
                DataAccess.getTransactionManager().commit();
            }

            // On add the ID is taken from the DataObject returned by add, not from policyRow.
            policyID = isModify ? policyID : (Long) policyDO.getRow(baseTable).get("POLICY_ID");

            return policyID;

        } catch (Exception e) {
            // A failed rollback is only logged, and the original exception is still rethrown
            // below.
            if (transactionStarted) {
                try {
                    DataAccess.getTransactionManager().rollback();
                } catch (Exception rollbackEx) {
                    LOGGER.log(Level.WARNING, "{0} {1} Rollback failed : {2}", new Object[]{SOURCE_CLASS, sourceMethod, rollbackEx});
                }
            }

            // The event ID and message key depend on isModify, so a failed edit and a failed
            // create are logged as different events under the policy name from policyMap.
            DCEventLogUtil.getInstance().addEvent(isModify ? 40003 : 40001, loginName, null, isModify ? "smp.dlp.eventlog.policy_update_fail" : "smp.dlp.eventlog.policy_creation_fail", customGroupName, true);

            DlpOneLineLogUtil.getInstance().policyLog(resourceId, customGroupName, policyID, isModify ? "POLICY_MODIFICATION_FAILED" : "POLICY_CREATION_FAILED");

            LOGGER.log(Level.WARNING, "{0} {1} Exception : ", new Object[]{SOURCE_CLASS, sourceMethod});

            throw e;
        }
    }

    /**
     * Returns the status reported by the shared provider's deletePolicy. Files and collections are
     * removed only when that status is true, and any exception is logged and rethrown.
     */
    public Boolean deleteDlpPolicy(List<Long> policyIDs, Long customerID) throws Exception {
        boolean status = false;

        String loginName = null;
        String sourceMethod = "deleteDlpPolicy";
        List<Long> cgIDs = new ArrayList<>();
        HashMap<Long, List> policyCGMap = new HashMap<>();
        HashMap<Long, String> customGroupNameMap = new HashMap<>();
        ArrayList<Long> deleteCollectionIDs = new ArrayList<>();
        SMPPolicyDataProvider smpPolicyDataProvider = SMPPolicyDataProvider.getInstance();
        // This call is outside the try block, so if it fails the method throws without writing the
        // failure events below.
        HashMap<Long, Boolean> collectionHashMap = smpPolicyDataProvider.getCollectionAssociatedToPolicy(policyIDs, true);
        try {
            loginName = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();

            // The custom groups and their names are gathered before anything is deleted. This lets
            // the failure logs and the de-associate listener still name the groups after the
            // policy rows are gone.
            policyCGMap = DlpCGResourceUtil.getInstance().getCGIDsAssociatedToPolicies(policyIDs);

            policyCGMap.values().forEach((item) -> cgIDs.addAll(item));

            customGroupNameMap = DlpCGResourceUtil.getInstance().getCGDetails(cgIDs);

            status = smpPolicyDataProvider.deletePolicy(policyIDs, customerID);

            // Only collections flagged true are queued for deletion; for example {11=true,
            // 12=false} deletes collection 11 and leaves 12.
            for (Map.Entry<Long, Boolean> entry : collectionHashMap.entrySet()) {
                if (entry.getValue()) {
                    deleteCollectionIDs.add(entry.getKey());
                }
            }


            if (status) {
                for (Long policyID : policyIDs) {
                    // Each policy's meta JSON path is built from customerID and policyID, and the
                    // file is deleted only if it exists. A policy with no file on disk is skipped
                    // quietly.
                    String policyFileNameComplete = DLPMetaDataUtil.getInstance().getJsonPathForDlpPolicy(customerID, policyID);
                    if (ApiFactoryProvider.getFileAccessAPI().isFileExists(policyFileNameComplete)) {
                        ApiFactoryProvider.getFileAccessAPI().deleteFile(policyFileNameComplete);
                    }
                }

                for (Long collnID : deleteCollectionIDs) {
                    deleteCollection(collnID, "isDLPConfig");
                }
            }

            // The listener runs whether status is true or false, using the group map collected
            // before the delete.
            DlpPolicyDeployService.getInstance().invokeDlpPolicyDeAssociateListener(policyCGMap, 2);

        } catch (Exception e) {
            DCEventLogUtil.getInstance().addEvent(40005, loginName, null, "smp.dlp.eventlog.policy_delete_fail", customGroupNameMap.values(), true);

            DlpOneLineLogUtil.getInstance().policyLog(customGroupNameMap, policyCGMap, "POLICY_DELETE_FAILED");

            LOGGER.log(Level.SEVERE, " {0} {1} Exception :: {2}", new Object[]{SOURCE_CLASS, sourceMethod, e});
            throw e;
        }
        return status;
    }


    /**
     * Packs the collection ID, the configType flag set to true and the current login name into
     * Properties and hands them to the DLP meta data API as request 6. Properties rejects null
     * values, so a null collectionID or login name throws here.
     */
    public void deleteCollection(Long collectionID, String configType) throws Exception {
        String loginName = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();

        Properties collprops = new Properties();

        collprops.put("collectionId", collectionID);
        collprops.put(configType, true);
        collprops.put("userName", loginName);

        DLPApiFactoryProvider.getDLPMetaDataApi().handleRequest(6, collprops);
    }


    /**
     * Wraps the single ID in a one-element list and delegates, so both overloads follow the same
     * query rules.
     */
    public List<Long> getPolicyIDsAssociated(Long moduleUniqueID, Integer invokedBy) {
        List<Long> moduleUniqueIDs = new ArrayList<>();

        moduleUniqueIDs.add(moduleUniqueID);

        return getPolicyIDsAssociated(moduleUniqueIDs, invokedBy);
    }

    /**
     * Any exception, including a null invokedBy failing on unboxing, is logged and swallowed. The
     * caller then gets the IDs collected so far, often an empty list.
     */
    public List<Long> getPolicyIDsAssociated(List<Long> moduleUniqueIDs, Integer invokedBy) {
        String sourceMethod = "getPolicyIDsAssociated";

        List<Long> policyIds = new ArrayList<>();

        try {
            SelectQuery selectQuery = SMPPolicyDataProvider.getInstance().getPolicyCustomGroupAssociationQuery();

            selectQuery.addJoin(new Join("Policy", "DLPPolicyDetails", new String[]{"POLICY_ID"}, new String[]{"DLP_POLICY_ID"}, 2));

            // 0: look up by corporate boundary, 1: look up by data group
            if (invokedBy.intValue() == 0) {
                selectQuery.addJoin(new Join("DLPPolicyDetails", "CorporateBoundary", new String[]{"BOUNDARY_ID"}, new String[]{"BOUNDARY_ID"}, 2));

                Criteria criteria = new Criteria(new Column("CorporateBoundary", "BOUNDARY_ID"), moduleUniqueIDs.toArray(), 8);

                selectQuery.setCriteria(criteria);
            } else if (invokedBy.intValue() == 1) {
                selectQuery.addJoin(new Join("DLPPolicyDetails", "DLPPolicyToClassificationRel", new String[]{"DLP_POLICY_ID"}, new String[]{"DLP_POLICY_ID"}, 2));

                selectQuery.addJoin(new Join("DLPPolicyToClassificationRel", "DataGroup", new String[]{"DATAGROUP_ID"}, new String[]{"DATAGROUP_ID"}, 2));

                Criteria criteria = new Criteria(new Column("DataGroup", "DATAGROUP_ID"), moduleUniqueIDs.toArray(), 8);

                selectQuery.setCriteria(criteria);
            }

            selectQuery.addSelectColumn(new Column("DLPPolicyDetails", "*"));

            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);

            if ((dataObject != null) && !dataObject.isEmpty()) {
                Iterator rowIterator = dataObject.getRows("DLPPolicyDetails");

                while (rowIterator.hasNext()) {
                    Row policyRow = (Row) rowIterator.next();

                    // The value is parsed through toString, so any numeric type the row holds
                    // becomes a Long. A policy matching through several data groups can appear
                    // more than once.
                    policyIds.add(Long.parseLong(policyRow.get("DLP_POLICY_ID").toString()));
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, " {0} {1} Exception :: {2}", new Object[]{SOURCE_CLASS, sourceMethod, e});
        }

        return policyIds;
    }

    /**
     * Returns the COLLECTION_ID of every FilterToCollection row reached from one boundary or data
     * group. Any failure is logged and an empty or partial list is returned.
     */
    public List<Long> getCollectionIDsAssociated(Long moduleUniqueID, Integer invokedBy) {
        String sourceMethod = "getCollectionIDsAssociated";

        List<Long> collectionIDs = new ArrayList<>();

        try {
            SelectQuery selectQuery = null;

            // 0: look up by corporate boundary, 1: look up by data group
            if (invokedBy.intValue() == 0) {
                selectQuery = DlpCommonUtil.getInstance().getCorpBoundToCGFilterQuery();

                Criteria criteria = new Criteria(new Column("CorporateBoundary", "BOUNDARY_ID"), moduleUniqueID, 0);

                selectQuery.setCriteria(criteria);
            } else if (invokedBy.intValue() == 1) {
                selectQuery = DlpCommonUtil.getInstance().getDataGroupToCGFilterQuery();

                Criteria criteria = new Criteria(new Column("DataGroup", "DATAGROUP_ID"), moduleUniqueID, 0);

                selectQuery.setCriteria(criteria);
            }

            selectQuery.addSelectColumn(new Column("FilterToCollection", "*"));

            DataObject collectionDO = SyMUtil.getPersistence().get(selectQuery);

            if ((collectionDO != null) && !collectionDO.isEmpty()) {
                Iterator rowIterator = collectionDO.getRows("FilterToCollection");

                while (rowIterator.hasNext()) {
                    Row collnRow = (Row) rowIterator.next();

                    collectionIDs.add(Long.parseLong(collnRow.get("COLLECTION_ID").toString()));
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, " {0} {1} Exception :: {2}", new Object[]{SOURCE_CLASS, sourceMethod, e});
        }

        return collectionIDs;
    }

    /**
     * Starts from the shared policy-to-custom-group filter query and joins each group's
     * GROUP_RESOURCE_ID to Resource, so the result holds the Resource rows of the custom groups
     * linked to one policy.
     */
    public DataObject getCGDetailsAssociatedToPolicy(Long policyId) throws DataAccessException {
        SelectQuery selectQuery = DlpCommonUtil.getInstance().getDlpPolicyToCGFilterQuery();

        selectQuery.addJoin(new Join("FilterToCustomGroupRel", "Resource", new String[]{"GROUP_RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));

        Criteria policyIdCriteria = new Criteria(new Column("Policy", "POLICY_ID"), policyId, 0);

        selectQuery.setCriteria(policyIdCriteria);

        selectQuery.addSelectColumn(new Column("Resource", "*"));

        return SyMUtil.getPersistence().get(selectQuery);
    }

    /**
     * Returns one BOUNDARY_ID for each matching DLPPolicyDetails row. For example, two policies
     * that share boundary 5 give [5, 5], because duplicates are kept. A DataAccessException is
     * logged and yields the list built so far.
     */
    public List<Long> getCorpBoundaryIDs(List<Long> policyIDs) {
        String sourceMethod = "getCorpBoundaryID";

        Criteria criteria = new Criteria(Column.getColumn("DLPPolicyDetails", "DLP_POLICY_ID"), policyIDs.toArray(), 8);

        List<Long> coupBoundaryIds = new ArrayList<>();

        try {
            DataObject dataObject = DataAccess.get("DLPPolicyDetails", criteria);

            if (!dataObject.isEmpty()) {
                Iterator policyItr = dataObject.getRows("DLPPolicyDetails");

                while (policyItr.hasNext()) {
                    Row row = (Row) policyItr.next();

                    coupBoundaryIds.add((Long) row.get("BOUNDARY_ID"));
                }
            }
        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, "class : {0},  method : {1} :: {2}", new Object[]{SOURCE_CLASS, sourceMethod, e});
        }

        return coupBoundaryIds;
    }
}
