/*
 * Turns custom group modification events into queue entries. customGroupModified copies domain and
 * resource change details from the event's properties through fillCGJSON. It adds the group ID,
 * the current login ID and name, and a localized remark, then posts the JSON as type 1 data on the
 * "dlp-cg-listener-data" queue. Add and delete events are ignored, and nothing is queued when the
 * properties are null or copying fails.
 */
package com.me.smp.dlp.core.service.listernerImpl;

import com.adventnet.i18n.I18N;
import com.me.devicemanagement.framework.server.customgroup.CustomGroupEvent;
import com.me.devicemanagement.framework.server.customgroup.CustomGroupListener;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.queue.DCQueue;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueHandler;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class DlpCGListenerImpl implements CustomGroupListener {

    private static final Logger LOGGER = Logger.getLogger("DataLossPreventionLogger");
    private static final String SOURCE_CLASS=DlpCGListenerImpl.class.getName();

    /**
     * Added and deleted groups are no-ops; only modifications produce queue entries.
     */
    @Override
    public void customGroupAdded(CustomGroupEvent cgEvent) {
    }

    @Override
    public void customGroupDeleted(CustomGroupEvent cgEvent) {
    }

    @Override
    public void customGroupModified(CustomGroupEvent cgEvent) {
        try {
            JSONObject queueData = fillCGJSON(cgEvent.cgProperties);
            // One timestamp feeds both postTime and the file name so the two always agree; two
            // events in the same millisecond get the same file name.
            Long postTime = System.currentTimeMillis();
            if (queueData != null) {
                queueData.put("customGroupID", cgEvent.customGroupID);
                // Login ID and name come from the session active when the event fires.
                queueData.put("userID", ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID());
                queueData.put("userName", ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName());
                queueData.put("remarks", I18N.getMsg("smp.dlp.policystatus.cgmodified", new Object[0]));
                DCQueue queue = DCQueueHandler.getQueue("dlp-cg-listener-data");
                DCQueueData qData = new DCQueueData();
                qData.postTime = postTime;
                // Type 1 is the only type this class posts.
                qData.queueDataType = 1;
                qData.queueData = queueData;
                // With postTime 12345 the name is "dlp-cg-listener-data-cg-modified-12345.txt".
                qData.fileName = "dlp-cg-listener-data" + "-" + "cg-modified-" + postTime + ".txt";
                qData.customerID = cgEvent.customerID;
                queue.addToQueue(qData);
            }

        } catch (Exception e) {
            LOGGER.log(java.util.logging.Level.SEVERE, "Exception in DlpCGListenerImpl.customGroupModified - remove resource", e);
        }
    }

    private JSONObject fillCGJSON(Properties properties) {
        JSONObject jsonObject = null;

        try {
            if (properties != null) {
                jsonObject = new JSONObject();
                // org.json's put removes the key for a null value, so absent domain properties
                // simply do not appear in the JSON.
                jsonObject.put("newDomainAdded", properties.get("newDomainAdded"));
                jsonObject.put("domainRemoved", properties.get("domainRemoved"));
                jsonObject.put("newlyAddedDomains", properties.get("newlyAddedDomains"));
                jsonObject.put("removedDomains", properties.get("removedDomains"));

                // This is a reference comparison with Boolean.TRUE, so the flag and its list are
                // copied only for that exact instance, as autoboxing and Boolean.valueOf produce.
                if (properties.get("newResourceAdded") != null && properties.get("newResourceAdded") == Boolean.TRUE) {
                    jsonObject.put("newResourceAdded", properties.get("newResourceAdded"));
                    jsonObject.put("newlyAddedResourcesLongList", properties.get("newlyAddedResourcesLongList"));
                }
                if (properties.get("resourcesRemoved") != null && properties.get("resourcesRemoved") == Boolean.TRUE) {
                    jsonObject.put("resourcesRemoved", properties.get("resourcesRemoved"));
                    jsonObject.put("removedResourcesLongList", properties.get("removedResourcesLongList"));
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "DlpCGListenerImpl :: fillCGJSON :: Exception", ex);
            // A partly filled object is discarded, so the caller sees null and queues nothing.
            jsonObject = null;
        }
        return jsonObject;
    }
}
