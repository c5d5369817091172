/*
 * Handles queued custom-group modification events, acting only on data type 1. For the modified
 * group it resolves the customer, the DLP collection and that collection's policies. It then
 * updates the collection meta with the change and its time, bumps the target version, and starts
 * an asynchronous file update. It also regenerates DLP meta for domains removed from the group,
 * updates each policy's status, and passes any removed resources to DlpFPListenerDataProcessor.
 * All failures are logged and swallowed.
 */
package com.me.smp.dlp.core.service.listernerDataProcessor;

import com.me.dc.server.factory.DLPApiFactoryProvider;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueDataProcessor;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.smp.common.collections.SMPPolicyDataProvider;
import com.me.smp.common.dataprovider.ResourceDataProvider;
import com.me.smp.dlp.core.filehandling.DlpCollnFileHandling;
import com.me.smp.dlp.core.service.DlpFileSyncService;
import com.me.smp.dlp.core.util.DlpCommonUtil;
import com.me.smp.dlp.core.util.DlpResourcePolicyUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class DlpCGListenerDataProcessor extends DCQueueDataProcessor {
	private static final Logger LOGGER = Logger.getLogger("DataLossPreventionLogger");

	public void processData(DCQueueData qData) {
		try {
			int dataType = qData.queueDataType;
			LOGGER.log(Level.INFO, "DlpCGListenerDataProcessor: {0},{1}", new Object[]{dataType, qData.queueData});
			// 1 = custom group modified
			switch (dataType) {
				case 1:
					JSONObject jsonObject = (JSONObject) qData.queueData;
					cgModified(jsonObject);
					break;
			}
		} catch (Exception ex) {
			LOGGER.log(Level.WARNING,"DlpCGListenerDataProcessor processData Exception",ex);
		}
	}

	private void cgModified(JSONObject jsonObject) {
		Long collectionId;
		Long customerID;
		List<Long> policyIDs = new ArrayList<>();
		Properties cgProperties;
		// Captured once, then written as a string into the meta update and later as a Long for the
		// policy status update.
		Long modifiedTime = SyMUtil.getCurrentTime();
		try {
			if(jsonObject == null){
				return;
			}
			// A missing or null group id or user id falls back to 0.
			Long customGroupID = (jsonObject.has("customGroupID") && jsonObject.get("customGroupID")!= null) ? Long.parseLong(jsonObject.get("customGroupID").toString()) : 0L;
			Long userID = (jsonObject.has("userID") && jsonObject.get("userID")!= null) ? Long.parseLong(jsonObject.get("userID").toString()) : 0L;
			List<Long> collectionIds = new ArrayList<>();
			customerID = ResourceDataProvider.getInstance().getCustomerIdForResource(customGroupID);
			collectionId = SMPPolicyDataProvider.getInstance().getCollectionIDAssociatedToGroup(customGroupID, "DataLossPrevention");
			collectionIds.add(collectionId);
			// Policies are looked up only for a positive collection id; otherwise policyIDs stays
			// empty, so file sync and status updates are skipped while the meta calls below still
			// run with that id.
			if (collectionId > 0) {
				policyIDs = SMPPolicyDataProvider.getInstance().getPolicyIDAssociatedToGroup(customGroupID, "DataLossPrevention");
			}
			cgProperties = DlpCommonUtil.getInstance().jsonToProp(jsonObject);
			cgProperties.setProperty("modifiedTime", modifiedTime.toString());
			DLPApiFactoryProvider.getDLPMetaDataApi().updateCollectionMetaDataDuringCGModify(collectionId, customerID, cgProperties);
			//update folder and meta version of the collection
			DLPApiFactoryProvider.getDLPMetaDataApi().updateTargetVersion(collectionId, Boolean.FALSE, Boolean.FALSE);
			if(!policyIDs.isEmpty() && !collectionIds.isEmpty()) {
				DlpFileSyncService.getInstance().invokeCGCollnFileUpdationAsync(customerID, policyIDs, collectionIds);
			}
			// regenerate DLP meta for the removed domains
			if(cgProperties.containsKey("domainRemoved") && (Boolean)cgProperties.get("domainRemoved")){
				Integer applyType = 2;
				Integer platFormID = 1;
				Integer targetType = 1;
				HashMap<String, List<Long>> domainResourceMap = new HashMap<>();
				String[] removedDomainArray;
				// Expects a String array; for {"d1","d2","d1"} the map becomes d1 and d2, each
				// with an empty list, since duplicates collapse to one key.
				removedDomainArray = (String[]) cgProperties.get("removedDomains");
				for (String domainName : removedDomainArray) {
					if (!domainResourceMap.containsKey(domainName)) {
						domainResourceMap.put(domainName, new ArrayList<>());
					}
				}
				// Target type, apply type, platform and the last argument are fixed values here
				// and are not read from the event.
				DlpCollnFileHandling.getInstance().generateDLPMetaCG(customerID, domainResourceMap, targetType, applyType, platFormID, 2030);
			}
			// Added only after the meta update, so that update saw modifiedTime but not
			// performedTime.
			cgProperties.put("performedTime", modifiedTime); // modified time for the policy status update
			for (Long policyID : policyIDs) {
				//update policy status for the custom group modification
				DlpResourcePolicyUtil.getInstance().updatePolicyStatusWhenCGModified(policyID, cgProperties);
			}
			// Read from the original JSON rather than the copied properties, and cast to a Long
			// array.
			if(jsonObject.has("resourcesRemoved") && (Boolean)jsonObject.get("resourcesRemoved")) {
				Long[] removedResources = (Long[]) jsonObject.get("removedResourcesLongList");
				DlpFPListenerDataProcessor.getInstance().updateFPonPolicyOrResourceDelete(null, removedResources, userID);
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "DlpCGListenerDataProcessor : customGroupModified, Exception :: ", e);
		}
	}
}
