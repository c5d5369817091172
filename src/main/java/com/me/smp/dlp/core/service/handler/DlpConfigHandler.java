/*
 * Adapts the base configuration handler to data loss prevention collections: it builds collection
 * properties from a ConfigCollection, then persists and deploys them through the base class. After
 * every deploy it regenerates the DLP policy and meta files through a shared DlpCollnFileHandling
 * helper. Deletion first reads the collection's customer, resources, domain map, target resource
 * type and stored meta. It then removes the config-to-policy mapping, the collection and its
 * folder, and rebuilds the DLP meta from the values it saved. Callers persist before they deploy,
 * and the two combined methods keep that order.
 */
package com.me.smp.dlp.core.service.handler;

import com.adventnet.sym.server.config.ConfigHandlerCore;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.api.v1.model.ConfigCollection;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.logger.seconelinelogger.SecurityOneLineLogger;
import com.me.devicemanagement.framework.server.util.DCMetaDataUtil;
import com.me.smp.common.collections.ISMPPolicyDataProvider;
import com.me.smp.common.collections.SMPPolicyDataProvider;
import com.me.smp.common.util.SMPResourceUtil;
import com.me.smp.dlp.core.filehandling.DlpCollnFileHandling;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DlpConfigHandler extends ConfigHandlerCore {
    /**
     * Single shared instance, created by getInstance on its first call and returned on every later
     * call.
     */
    private static DlpConfigHandler dlpConfigHandler;
    private static final Logger LOGGER = Logger.getLogger("DataLossPreventionLogger");
    private static String sourceClass = DlpConfigHandler.class.getName();
    /**
     * File helper used both after deploy and after delete to rewrite policy and meta files.
     */
    private DlpCollnFileHandling fileHandling = DlpCollnFileHandling.getInstance();

    private DlpConfigHandler() {

    }

    public static DlpConfigHandler getInstance() {
        if (dlpConfigHandler == null) {
            dlpConfigHandler = new DlpConfigHandler();
        }
        return dlpConfigHandler;
    }

    @Override
    public Properties constructSingleConfigProps(ConfigCollection collnObject, String action, Long loginId) throws DCAPIException {
        // Marked as a user-defined template before the base class builds the properties, so the
        // base sees the flag.
        collnObject.isUserDefTemplate = Boolean.TRUE;
        Properties collectionProps = super.constructSingleConfigProps(collnObject, action, loginId);
        collectionProps.put("isDLPConfig", true);
        collectionProps.put("platFormID", collnObject.platform);
        // Stored as the string "false", while isDLPConfig is stored as a Boolean.
        collectionProps.put("generateTargetData", "false");
        String targetString = collnObject.targetData;
        try {
            // Null or empty target data skips this block, so the returned properties carry no
            // selectedCGList key.
            if (targetString != null && !targetString.equals("")) {
                JSONObject targets = new JSONObject(targetString);
                // For {"cgList":[101,"202"]} each entry goes through toString and parseLong,
                // giving [101, 202]; a missing cgList key raises JSONException, and a non-numeric
                // entry raises NumberFormatException, which this catch does not handle.
                JSONArray jsonArray = (JSONArray) targets.get("cgList");
                List<Long> cgList = new ArrayList<Long>();
                for (int index = 0; index < jsonArray.length(); index++) {
                    cgList.add(Long.parseLong(jsonArray.get(index).toString()));
                }
                collectionProps.put("selectedCGList", cgList);
            }
        } catch (JSONException e) {
            LOGGER.log(Level.SEVERE, "Unable to create the collection props for DLP. Method :: constructSingleConfigProps, Exception::", e);
            // The JSON error is only logged; the API exception carries a generic internal-error
            // code without the cause.
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Unable to create the collection props for Data loss prevention. ", new String[]{});

        }
        return collectionProps;
    }

    @Override
    public Properties persistCollection(Properties collectionProps) throws SyMException {
        collectionProps = super.persistCollection(collectionProps);
        return collectionProps;
    }

    /**
     * Runs persist and then deploy on the returned properties; any failure is logged with the
     * class name and rethrown unchanged.
     */
    public Properties persistAndDeployCollection(Properties collectionProps) throws SyMException {
        try {
            collectionProps = persistCollection(collectionProps);
            collectionProps = deployCollection(collectionProps);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Source Class {0} Method :: persistAndDeployCollection, Exception:: {1}", new Object[]{sourceClass, ex});
            throw ex;
        }
        return collectionProps;
    }

    @Override
    public Properties deployCollection(Properties props) throws SyMException {
        // The base deploy runs first, and both file generators then read the properties it
        // returns.
        props = super.deployCollection(props);
        fileHandling.generateDLPPolicyCollnMeta(props);
        fileHandling.generateDLPMetaData(props);
        return props;
    }

    /**
     * Counterpart for an edited collection: persists the modification, then deploys it so the DLP
     * files are regenerated as well.
     */
    public Properties persistAndDeployModifiedCollection(Properties collectionProps) throws SyMException {
        collectionProps = persistModifiedCollection(collectionProps);
        collectionProps = deployCollection(collectionProps);
        return collectionProps;
    }

    @Override
    public Properties persistModifiedCollection(Properties collectionProps) throws SyMException {
        collectionProps = super.persistModifiedCollection(collectionProps);
        return collectionProps;
    }

    @Override
    public Properties deleteCollection(Long collectionId) throws SyMException {
        // Stays null if the base delete fails, so callers can get null back while folders and meta
        // are still cleaned up.
        Properties props = null;
        int targetResourceType = -1;
        HashMap<String, Object> metaHashMap = null;
        try {
            List<String> namespaces = new ArrayList<>();
            ISMPPolicyDataProvider smpPolicyDataProvider = SMPPolicyDataProvider.getInstance();
            // These lookups run before the policy mapping and collection are removed, and their
            // results drive the meta regeneration at the end.
            Long customerID = smpPolicyDataProvider.getCustomerIDFromCollection(collectionId);
            List<Long> resourceIds = smpPolicyDataProvider.getResourceIDsAssociatedToCollection(collectionId);
            namespaces.addAll(SMPPolicyDataProvider.getInstance().getDomainNameResourceMap(resourceIds).keySet());
            namespaces.addAll(SMPPolicyDataProvider.getInstance().getDomainsFromCollection(collectionId));
            // Kept separately because it is passed to generateDLPMetaData after the deletion.
            HashMap<String, List<Long>> domainResourceMap = SMPPolicyDataProvider.getInstance().getDomainNameResourceMap(resourceIds);
            try {
                // If this lookup fails, the value stays -1 and that -1 is still passed on to meta
                // generation.
                targetResourceType = SMPResourceUtil.getInstance().getTargetResourceType(resourceIds);
            } catch (DCAPIException e) {
                LOGGER.log(Level.SEVERE, "Exception occurred while fetching targetResourceType : Source Class {0} Method :: deleteCollection, Exception:: {1}", new Object[]{sourceClass, e});
            }
            if (metaHashMap == null) {
                metaHashMap = SMPPolicyDataProvider.getInstance().getCollectionMetaData(collectionId);
            }
            SMPPolicyDataProvider.getInstance().deleteConfigIDToPolicyMapping(collectionId);
            try {
                // A base-delete failure is logged and recorded in the security one-line log, but
                // does not stop folder cleanup or meta regeneration.
                props = super.deleteCollection(collectionId);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "DlpConfigHandler : deleteCollection : Exception occurred while deleting collection in ConfigHandler", e);
                SecurityOneLineLogger.log("DataLossPrevention", "COLLECTION_DELETION_ISSUE_IN_CONFIG_HANDLER", "COLLECTION ID:{0}", new Object[]{collectionId}, Level.SEVERE);
            }
            List collnFolders = new ArrayList();
            // Folder path is the customer's client data directory, then "collections", then the
            // collection id.
            collnFolders.add(DCMetaDataUtil.getInstance().getClientDataDir(customerID) + File.separator + "collections" + File.separator + collectionId);
            super.deleteCollectionMetaDataFolders(collnFolders);
            if (metaHashMap != null) {
                // Each meta value is turned into text and parsed with Integer.parseInt; a missing
                // key or non-numeric value throws, which the outer catch logs and rethrows.
                fileHandling.generateDLPMetaData(customerID, domainResourceMap, Integer.valueOf(Integer.parseInt(metaHashMap.get("targetType").toString())), Integer.valueOf(Integer.parseInt(metaHashMap.get("applyType").toString())), Integer.valueOf(Integer.parseInt(metaHashMap.get("platFormID").toString())), Integer.valueOf(Integer.parseInt(metaHashMap.get("configID").toString())), targetResourceType);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Source Class {0} Method :: deleteCollection, Exception::{1}", new Object[]{sourceClass, ex});
            throw ex;
        }
        return props;
    }

    @Override
    public void updateVersionsAndGenerateXml(ArrayList<Long> collnIDList) {
        String sourceMethod = "updateVersionsAndGenerateXml";
        try {
            super.updateVersionsAndGenerateXml(collnIDList);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "{0} : {1} Exception : {2}", new Object[]{sourceClass, sourceMethod, ex});
        }
    }
}
