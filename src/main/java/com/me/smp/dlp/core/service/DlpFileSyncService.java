/*
 * Regenerates DLP policy and collection files after a boundary, data group, customer group or
 * policy changes. Each entry point gets the affected policy and collection IDs, either by lookup
 * or from the caller, and passes them to invokeCollnFileUpdationAsync. That method writes one
 * policy JSON per policy, updates versions and XML for the whole collection list, then writes meta
 * files per collection. Despite the method names, all work runs on the calling thread, and
 * failures inside the shared method are logged rather than thrown. The customer group and policy
 * entry points check their input first and throw DCAPIException when a required list is empty.
 */
package com.me.smp.dlp.core.service;

import com.adventnet.persistence.DataObject;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.smp.common.collections.SMPPolicyDataProvider;
import com.me.smp.dlp.core.filehandling.DlpCollnFileHandling;
import com.me.smp.dlp.core.filehandling.DlpCollnFileHandlingInterface;
import com.me.smp.dlp.core.service.handler.DlpConfigHandler;
import com.me.smp.dlp.core.util.DlpPolicyUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DlpFileSyncService {
    
    /**
     * Lazily created shared instance; the service keeps no other state.
     */
    private static DlpFileSyncService dlpFileSyncService;
    private static final Logger LOGGER = Logger.getLogger("DataLossPreventionLogger");
    
    public static DlpFileSyncService getInstance() {
        if ( dlpFileSyncService == null) {
            dlpFileSyncService = new DlpFileSyncService();
        }
        return dlpFileSyncService;
    }
    
    //generate collection meta file for customer boundary when policy associated to customer boundary is updated
    public void invokeCBCollnFileUpdationAsync(Long boundaryID, Long customerID) {
        // Passes 0 as the association type to both lookups, where the data-group variant below
        // passes 1.
        List<Long> policyIDs = DlpPolicyUtil.getInstance().getPolicyIDsAssociated(boundaryID, 0);
        List<Long> collectionIDs = DlpPolicyUtil.getInstance().getCollectionIDsAssociated(boundaryID, 0);
        invokeCollnFileUpdationAsync(customerID, policyIDs, collectionIDs);
    }
    
    //generate collection meta file for dataGroup when policy associated to dataGroup is updated
    public void invokeDGCollnFileUpdationAsync(Long dataGroupID, Long customerID) {
        List<Long> policyIDs = DlpPolicyUtil.getInstance().getPolicyIDsAssociated(dataGroupID, 1);
        List<Long> collectionIDs = DlpPolicyUtil.getInstance().getCollectionIDsAssociated(dataGroupID, 1);
        invokeCollnFileUpdationAsync(customerID, policyIDs, collectionIDs);
    }
    
    //generate collection meta file for dataGroup when collection associated to dataGroup is updated
    public void invokeDGCollnFileUpdationAsync(Long customerID, List<Long> policyIDs, List<Long> collectionIDs) {
        invokeCollnFileUpdationAsync(customerID, policyIDs, collectionIDs);
    }
    
    //generate collection meta file for customerGroup when policy and collection associated to customerGroup is updated
    public void invokeCGCollnFileUpdationAsync(Long customerID, List<Long> policyIDs, List<Long> collectionIDs) throws DCAPIException{
        // Both lists must be non-empty: an empty one fails with INTERNAL_ERROR before any file is
        // generated, and a null list throws NullPointerException here.
        if (policyIDs.isEmpty() || collectionIDs.isEmpty()) {
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Policy and Collection Id Cannot be Empty");
        }
        invokeCollnFileUpdationAsync(customerID, policyIDs, collectionIDs);
    }
    
    //generate collection meta file for the collections associated to the given policies
    public void invokePolicyCollnFileUpdationAsync(Long customerID, List<Long> policyIDs) throws DCAPIException{
        
        if (policyIDs.isEmpty()) {
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_SERVER_ERROR, "PolicyId cannot be Empty");
        }
        // Collection IDs are the keys of the map returned for these policies, copied into an
        // ArrayList so the cast in invokeCollnFileUpdationAsync holds.
        List<Long> collectionIDs = new ArrayList<>(SMPPolicyDataProvider.getInstance().getCollectionAssociatedToPolicy(policyIDs, true).keySet());
        invokeCollnFileUpdationAsync(customerID, policyIDs, collectionIDs);
    }
    
    public void invokeCollnFileUpdationAsync(Long customerID, List<Long> policyIDs, List<Long> collectionIDs) {
        try {
        DlpCollnFileHandlingInterface fileHandling = DlpCollnFileHandling.getInstance();
        // Policy JSON files are written first, one per policy, before any collection work.
        for(Long policyID : policyIDs) {
            fileHandling.generateDLPPolicyJSON(policyID, customerID);
        }
        // Versions and XML are updated once for the whole list. The cast needs collectionIDs to be
        // an ArrayList at runtime; otherwise the ClassCastException lands in the catch below and
        // no collection meta is written.
        DlpConfigHandler.getInstance().updateVersionsAndGenerateXml((ArrayList) collectionIDs);
        for(Long collectionID : collectionIDs) {
            DataObject policyDO = DlpPolicyUtil.getInstance().getDlpPolicyMetaJSONData(collectionID);
            // Collections whose policy DataObject is empty are skipped and get no meta or metadata
            // file.
            if(!policyDO.isEmpty()){
                fileHandling.generateDLPPolicyCollnMeta(policyDO, collectionID, customerID, 2030);
                fileHandling.generateDLPMetaData(collectionID, customerID);
            }
        }
        }catch (Exception ex){
            LOGGER.log(Level.INFO, "DlpFileSyncService : invokeCollnFileUpdationAsync : Unable to perform DLP File Update Task :: {0}", ex);
        }
    }
    
}
