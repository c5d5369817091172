/*
 * Declares the policy JSON, collection meta and DLP metadata operations of DlpCollnFileHandling.
 * Metadata generation can start from collection Properties, from a collection and customer ID, or
 * from fully resolved values.
 */
package com.me.smp.dlp.core.filehandling;

import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.framework.server.exception.SyMException;

import java.util.HashMap;
import java.util.List;
import java.util.Properties;

public interface DlpCollnFileHandlingInterface {

    public void generateDLPPolicyJSON(Long policyID, Long customerID) throws Exception;

    public void generateDLPPolicyCollnMeta(Properties props);

    /**
     * The implementation treats this DataObject as the policy data whose Policy rows it writes.
     */
    public void generateDLPPolicyCollnMeta(DataObject collnDO, Long collectionID, Long customerID, Integer configId) throws Exception;

    public void generateDLPMetaData(Properties props) throws SyMException;

    public void generateDLPMetaData(Long collectionId, Long customerID) throws SyMException;

    public void generateDLPMetaData(Long customerID, HashMap<String, List<Long>> domainResourceMap, Integer targetType, Integer applyType, Integer platFormID, Integer configId, int targetResourceType) throws SyMException;
}
