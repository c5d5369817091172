/*
 * Builds and deletes the JSON files for DLP corporate boundaries, data groups, leak prevention
 * rules and policies, and writes collection and domain metadata. Each generate method gets its
 * content from AgentJsonService, resolves a per-customer path through DLPMetaDataUtil and writes
 * the bytes through the file access API. Each delete method removes a file only if it exists.
 * Writing a policy JSON also stores a meta file path on its Policy row, and the collection meta
 * step copies that column into the collection JSON. The Properties and collection-ID metadata
 * overloads both gather their inputs and pass them to one dispatcher, which acts on a single
 * target resource type.
 */
package com.me.smp.dlp.core.filehandling;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.config.CollectionUtilCore;
import com.adventnet.sym.server.util.DCMetaDataUtil;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.server.factory.SoMApiFactoryProvider;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.smp.common.collections.ISMPPolicyDataProvider;
import com.me.smp.common.collections.SMPPolicyDataProvider;
import com.me.smp.common.util.SMPResourceUtil;
import com.me.smp.dlp.api.v1.service.AgentJsonService;
import com.me.smp.dlp.core.util.DlpPolicyUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class DlpCollnFileHandling implements DlpCollnFileHandlingInterface {

    private static DlpCollnFileHandling dlpCollnFileHandling;
    private static final Logger LOGGER = Logger.getLogger("DataLossPreventionLogger");
    private static final String SOURCE_CLASS = DlpCollnFileHandling.class.getName();

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static DlpCollnFileHandling getInstance() {
        if (dlpCollnFileHandling == null) {
            dlpCollnFileHandling = new DlpCollnFileHandling();
        }
        return dlpCollnFileHandling;
    }

    /**
     * Any exception is logged and not rethrown, so callers cannot tell whether the boundary file
     * was written.
     */
    public void generateCorpBoundaryJSON(Long boundaryID, Long customerID) {
        try {
            String corpBoundaryFile = DLPMetaDataUtil.getInstance().getJsonPathForCorpBoundary(customerID, boundaryID);
            JSONObject jsonObject = AgentJsonService.getInstance().getBoundaryJson(boundaryID);
            ApiFactoryProvider.getFileAccessAPI().writeFile(corpBoundaryFile, jsonObject.toString().getBytes());
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "{0} Exception while creating Corporate Boundary JSON File {1}", new Object[]{SOURCE_CLASS, exception});
        }
    }

    /**
     * Deleting a boundary whose file is already absent does nothing. Errors are logged, not
     * rethrown.
     */
    public void deleteCorpBoundaryJSON(Long boundaryID, Long customerID) {
        try {
            String corpBoundaryFile = DLPMetaDataUtil.getInstance().getJsonPathForCorpBoundary(customerID, boundaryID);
            if (ApiFactoryProvider.getFileAccessAPI().isFileExists(corpBoundaryFile)) {
                ApiFactoryProvider.getFileAccessAPI().deleteFile(corpBoundaryFile);
            }
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "{0} Exception while deleting Corporate Boundary JSON File {1}", new Object[]{SOURCE_CLASS, exception});
        }
    }

    /**
     * Unlike the boundary and leak prevention methods, this one logs and then rethrows. The caller
     * sees any failure in building the path, fetching the JSON or writing the file.
     */
    public void generateDataGroupJSON(Long dataGroupID, Long customerID) throws Exception {
        JSONObject jsonObject = new JSONObject();
        try {
            String dataGroupFile = DLPMetaDataUtil.getInstance().getJsonPathForDataGroup(customerID, dataGroupID);
            jsonObject = AgentJsonService.getInstance().getDataGroupJSON(dataGroupID, customerID);
            ApiFactoryProvider.getFileAccessAPI().writeFile(dataGroupFile, jsonObject.toString().getBytes());
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "{0} : Exception while creating Data Group JSON File {1}", new Object[]{SOURCE_CLASS, exception});
            throw exception;
        }
    }

    /**
     * Also rethrows after logging. A file that does not exist is not treated as an error.
     */
    public void deleteDataGroupJSON(Long dataGroupID, Long customerID) throws Exception {
        try {
            String dataGroupFile = DLPMetaDataUtil.getInstance().getJsonPathForDataGroup(customerID, dataGroupID);
            if (ApiFactoryProvider.getFileAccessAPI().isFileExists(dataGroupFile)) {
                ApiFactoryProvider.getFileAccessAPI().deleteFile(dataGroupFile);
            }
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "{0} : Exception while deleting Data Group JSON File {1}", new Object[]{SOURCE_CLASS, exception});
            throw exception;
        }
    }

    /**
     * Same flow as generateCorpBoundaryJSON: exceptions are logged and swallowed.
     */
    public void generateLeakPreventionJSON(Long preventionID, Long customerID) {
        try {
            String leakPreventionFile = DLPMetaDataUtil.getInstance().getJsonPathForLeakPrevention(customerID, preventionID);
            JSONObject jsonObject = AgentJsonService.getInstance().getLeakPreventionJSON(preventionID);
            ApiFactoryProvider.getFileAccessAPI().writeFile(leakPreventionFile, jsonObject.toString().getBytes());
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "{0} : Exception while creating Corporate Boundary JSON File {1}", new Object[]{SOURCE_CLASS, exception});
        }
    }

    public void deleteLeakPreventionJSON(Long preventionID, Long customerID) {
        try {
            String leakPreventionFile = DLPMetaDataUtil.getInstance().getJsonPathForLeakPrevention(customerID, preventionID);
            if (ApiFactoryProvider.getFileAccessAPI().isFileExists(leakPreventionFile)) {
                ApiFactoryProvider.getFileAccessAPI().deleteFile(leakPreventionFile);
            }
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "{0} : Exception while deleting Corporate Boundary JSON File {1}", new Object[]{SOURCE_CLASS, exception});
        }
    }

    /**
     * The policy file is written before the meta path is recorded. A write failure leaves the
     * Policy row untouched, while a failed row update leaves the new file with POLICY_META_FILE
     * unchanged. Both failures are only logged, even though the interface allows Exception.
     */
    @Override
    public void generateDLPPolicyJSON(Long policyID, Long customerID) {
        try {
            String dlpPolicyFile = DLPMetaDataUtil.getInstance().getJsonPathForDlpPolicy(customerID, policyID);
            JSONObject jsonObject = AgentJsonService.getInstance().getDlpPolicyJSON(policyID, customerID);
            ApiFactoryProvider.getFileAccessAPI().writeFile(dlpPolicyFile, jsonObject.toString().getBytes());
            // Records the meta path from getJsonMetaPathForDlpPolicy, not the JSON path just
            // written. generateDLPPolicyCollnMeta later reads POLICY_META_FILE from Policy rows.
            setMetaFileForPolicy(policyID, DLPMetaDataUtil.getInstance().getJsonMetaPathForDlpPolicy(customerID, policyID));
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "{0} : Exception while creating Dlp Policy JSON File {1}", new Object[]{SOURCE_CLASS, exception});
        }
    }

    /**
     * Fetches Policy rows selected by POLICY_ID and policyID. When any exist, it sets
     * POLICY_META_FILE on the row returned by getRow and persists it. No matching row means
     * nothing is written and no error is raised. A DataAccessException goes back to
     * generateDLPPolicyJSON, which logs it.
     */
    private void setMetaFileForPolicy(Long policyID, String path) throws DataAccessException {
        DataObject policyDO = null;
        policyDO = SyMUtil.getPersistence().get("Policy", new Criteria(new Column("Policy", "POLICY_ID"), policyID, 0));
        if (!policyDO.isEmpty()) {
            Row policyRow = policyDO.getRow("Policy");
            policyRow.set("POLICY_META_FILE", path);
            policyDO.updateRow(policyRow);
            SyMUtil.getPersistence().update(policyDO);
        }
    }

    /**
     * Expects collectionId as a Long and collectionDO as a DataObject with a CollnToCustomerRel
     * row, which supplies the customer. Policy data comes from DlpPolicyUtil before the call is
     * delegated to the four-argument overload. Failures inside the try are logged, but the config
     * ID lookup runs before it, so exceptions there reach the caller.
     */
    @Override
    public void generateDLPPolicyCollnMeta(Properties props) {
        String sourceMethod = "generateDlpPolicyCollnMeta";
        Long collectionID = (Long) props.get("collectionId");
        Integer configId = CollectionUtilCore.getConfigIdForCollectionId(collectionID);
        DataObject collnDO = (DataObject) props.get("collectionDO");
        Long customerID;
        try {
            customerID = (Long) collnDO.getFirstValue("CollnToCustomerRel", "CUSTOMER_ID");
            DataObject policyDO = DlpPolicyUtil.getInstance().getDlpPolicyMetaJSONData(collectionID);
            generateDLPPolicyCollnMeta(policyDO, collectionID, customerID, configId);
        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, "{0} : {1} Exception : {2}", new Object[]{SOURCE_CLASS, sourceMethod, e});
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "{0} : {1} Exception : {2}", new Object[]{SOURCE_CLASS, sourceMethod, e});
        }
    }

    /**
     * Does nothing when policyDO is null or empty. Otherwise it writes policyDO as XML to the
     * collection path built from the customer, the collection and the file name configured for
     * configId. It then writes a JSON next to it listing each Policy row. For example, collection
     * 5 with one Policy row of ID 7 yields collectionId 5 and a policy array holding one object
     * with policyID 7 and that row's policyMetaFile.
     */
    @Override
    public void generateDLPPolicyCollnMeta(DataObject policyDO, Long collectionID, Long customerID, Integer configId) throws Exception {
        if (policyDO == null || policyDO.isEmpty()) {
        } else {
            String policyFileNameComplete = DCMetaDataUtil.getInstance().getXMLFilePathForColln(customerID, collectionID, SoMApiFactoryProvider.getDcMetaDataAPI().getConfigFileName(configId));
            DCMetaDataUtil.getInstance().generateXML(policyDO, policyFileNameComplete);
            // String.replace changes every occurrence of .xml, so a path ending in name.xml
            // becomes name.json beside the XML file.
            policyFileNameComplete = policyFileNameComplete.replace(".xml", ".json");
            JSONObject resultJSON = new JSONObject();
            JSONArray policyArray = new JSONArray();
            Iterator policyIterator = policyDO.getRows("Policy");
            while (policyIterator.hasNext()) {
                Row policyRow = (Row) policyIterator.next();
                HashMap<String, Object> policyHashmap = new HashMap<>();
                policyHashmap.put("policyID", policyRow.get("POLICY_ID"));
                policyHashmap.put("policyMetaFile", policyRow.get("POLICY_META_FILE"));
                policyArray.put(policyHashmap);
            }
            resultJSON.put("collectionId", collectionID);
            resultJSON.put("policy", policyArray);
            // The old JSON is removed before the new one is written, so a failed write leaves no
            // JSON at that path.
            ApiFactoryProvider.getFileAccessAPI().deleteFile(policyFileNameComplete);
            ApiFactoryProvider.getFileAccessAPI().writeFile(policyFileNameComplete, resultJSON.toString().getBytes());
        }
    }

    /**
     * Sets targetType to 1 when CONFIG_TYPE equals Computer in any letter case, so computer gives
     * 1 and User gives 2. It fixes applyType at 2 and groups the selectedCGList IDs by domain
     * name. CONFIG_TYPE must be present or compareToIgnoreCase throws. DataAccessException and
     * DCAPIException are logged without their details, while a SyMException from the dispatch
     * propagates.
     */
    @Override
    public void generateDLPMetaData(Properties props) throws SyMException {
        String sourceMethod = "generateDLPMetaData";
        Long collectionID = (Long) props.get("collectionId");
        Integer configId = CollectionUtilCore.getConfigIdForCollectionId(collectionID);
        String configType = (String) props.get("CONFIG_TYPE");
        Integer platFormID = (Integer) props.get("platFormID");
        List<Long> resourceIDs = (ArrayList) props.get("selectedCGList");
        Integer targetType = configType.compareToIgnoreCase("Computer") == 0 ? 1 : 2;
        Integer applyType = 2;
        HashMap<String, List<Long>> domainResourceMap = SMPPolicyDataProvider.getInstance().getDomainNameResourceMap(resourceIDs);
        DataObject collnDO = (DataObject) props.get("collectionDO");
        int targetResourceType = -1;
        Long customerID;
        try {
            // If the resources cannot be typed, the DCAPIException skips both the customer lookup
            // and the dispatch.
            targetResourceType = SMPResourceUtil.getInstance().getTargetResourceType(resourceIDs);
            customerID = (Long) collnDO.getFirstValue("CollnToCustomerRel", "CUSTOMER_ID");
            generateDLPMetaData(customerID, domainResourceMap, targetType, applyType, platFormID, configId, targetResourceType);
        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while processing : {0} :: {1}", new Object[]{sourceMethod, SOURCE_CLASS});
        } catch (DCAPIException e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while processing : {0} :: {1} Resources Does Not belong to a Type", new Object[]{sourceMethod, SOURCE_CLASS});
        }
    }

    /**
     * Rebuilds the inputs from stored data: the collection's resource IDs, their domain map, and
     * the target, apply, platform and config values from the collection's metadata map. A
     * DCAPIException while typing resources is logged and leaves targetResourceType at -1, which
     * the dispatcher ignores. A null metadata map also ends the call without writing.
     */
    @Override
    public void generateDLPMetaData(Long collectionId, Long customerID) throws SyMException {
        String sourceMethod = "generateDLPMetaData";
        int targetResourceType = -1;
        HashMap<String, Object> metaHashMap = null;
        ISMPPolicyDataProvider smpPolicyDataProvider = SMPPolicyDataProvider.getInstance();
        List<Long> resourceIds = smpPolicyDataProvider.getResourceIDsAssociatedToCollection(collectionId);
        HashMap<String, List<Long>> domainResourceMap = SMPPolicyDataProvider.getInstance().getDomainNameResourceMap(resourceIds);
        try {
            targetResourceType = SMPResourceUtil.getInstance().getTargetResourceType(resourceIds);
        } catch (DCAPIException e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while processing : {0} :: {1} Resources Does Not belong to a Type", new Object[]{sourceMethod, SOURCE_CLASS});
        }
        metaHashMap = smpPolicyDataProvider.getCollectionMetaData(collectionId);
        if (metaHashMap != null) {
            // Each value goes through toString and parseInt, so a stored 1 or "1" both become 1. A
            // missing key or a non-numeric value throws here.
            generateDLPMetaData(customerID, domainResourceMap, Integer.valueOf(Integer.parseInt(metaHashMap.get("targetType").toString())),
                    Integer.valueOf(Integer.parseInt(metaHashMap.get("applyType").toString())), Integer.valueOf(Integer.parseInt(metaHashMap.get("platFormID").toString())), Integer.valueOf(Integer.parseInt(metaHashMap.get("configID").toString())), targetResourceType);
        }
    }

    /**
     * Acts only when targetResourceType is 101, passing the other arguments to generateDLPMetaCG.
     * Every other value, including -1, does nothing.
     */
    @Override
    public void generateDLPMetaData(Long customerID, HashMap<String, List<Long>> domainResourceMap, Integer targetType, Integer applyType, Integer platFormID, Integer configId, int targetResourceType) throws SyMException {
        switch (targetResourceType) {
            case 101:
                generateDLPMetaCG(customerID, domainResourceMap, targetType, applyType, platFormID, configId);
                break;
        }
    }

    /**
     * Only targetType 1 selects a metadata key and file name. For each domain name in the map, it
     * writes the collection metadata DataObject as XML to that domain's path. It then registers
     * the key for the customer and domain and regenerates that domain's metadata, in that order.
     */
    public void generateDLPMetaCG(Long customerID, HashMap<String, List<Long>> domainResourceMap, Integer targetType, Integer applyType, Integer platFormID, Integer configId) throws SyMException {
        String metaDataFile = "";
        String metaDataFileKey = "";
        switch (targetType) {
            case 1:
                metaDataFileKey = "DLPComputerMetaData";
                metaDataFile = DLPMetaDataUtil.getInstance().getMetaDataFileNameForKey(metaDataFileKey);
                break;
        }

        for (String nameSpace : domainResourceMap.keySet()) {
            String configMetaDataXMLFile = DCMetaDataUtil.getInstance().getXMLFilePathForDomain(customerID, nameSpace, metaDataFile);
            DataObject collnMetaDO = SMPPolicyDataProvider.getInstance().getCollectionMetaData(customerID, nameSpace, targetType, applyType, platFormID, configId, -1L, 101);
            DCMetaDataUtil.getInstance().generateXML(collnMetaDO, configMetaDataXMLFile);
            SoMApiFactoryProvider.getDcMetaDataAPI().addOrUpdateMetaData(metaDataFileKey, customerID, nameSpace);
            SoMApiFactoryProvider.getDcMetaDataAPI().generateMetaData(customerID, nameSpace, false);
        }
    }
}
