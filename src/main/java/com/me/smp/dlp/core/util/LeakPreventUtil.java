/*
 * Keeps the leak prevention template logic behind one lazily created shared instance. The save
 * method looks up a LeakPrevention row by the ID in the supplied map, fills a new row or changes
 * the existing one, writes it through the framework persistence and returns the stored
 * PREVENTION_ID.
 */
package com.me.smp.dlp.core.util;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.HashMap;

public class LeakPreventUtil {
    private static LeakPreventUtil leakPreventUtil;

    public static LeakPreventUtil getInstance() {
        if (leakPreventUtil == null) {
            leakPreventUtil = new LeakPreventUtil();
        }
        return leakPreventUtil;
    }

    /**
     * Appends the resource ID to a fixed prefix: resourceID 42 gives
     * "Default_DlpLeakPrevention_42", and a null ID gives the suffix "null" through Java string
     * concatenation.
     */
    public String getDefaultPreventionName(Long resourceID) {
        String corpBoundaryName = "Default_DlpLeakPrevention_" + resourceID;
        return corpBoundaryName;
    }

    public Long addUpdatePreventionTemplate(HashMap<String, Object> leakPreventionMap) throws DataAccessException {
        Long templateId = -1L;
        // The map must hold a Long under "leakPreventionID"; a value of any other type makes this
        // cast throw ClassCastException.
        DataObject dataObject = DlpCommonUtil.getInstance().getRecord("LeakPrevention", "PREVENTION_ID", (Long) leakPreventionMap.get("leakPreventionID"));
        // No stored row means a new template, so every column is filled from the map, including
        // name, customer and creator.
        if (dataObject == null || dataObject.isEmpty()) {
            Row row = new Row("LeakPrevention");
            row.set("PREVENTION_NAME", leakPreventionMap.get("preventionName"));
            row.set("CUSTOMER_ID", leakPreventionMap.get("customerID"));
            row.set("CREATED_USERID", leakPreventionMap.get("createdUserID"));
            row.set("MODIFIED_USERID", leakPreventionMap.get("modifiedUserID"));
            row.set("CREATED_TIME", leakPreventionMap.get("createdTime"));
            row.set("MODIFIED_TIME", leakPreventionMap.get("modifiedTime"));
            row.set("SCREEN_CAPTURE_ACTION", leakPreventionMap.get("screenCaptureAction"));
            row.set("EMAIL_ACTION", leakPreventionMap.get("emailAction"));
            row.set("FILE_ACCESS_ACTION", leakPreventionMap.get("fileAccessAction"));
            row.set("FILE_UPLOAD_ACTION", leakPreventionMap.get("fileUploadAction"));
            // The USB column is read from the map key "usbTransferAction", not from a key named
            // after the column.
            row.set("USB_ACTION", leakPreventionMap.get("usbTransferAction"));
            row.set("PRINT_ACTION", leakPreventionMap.get("printAction"));
            // An empty result object is reused; only a null one is replaced with a fresh writable
            // object to carry the row.
            if (dataObject == null) {
                dataObject = new WritableDataObject();
            }
            dataObject.addRow(row);
        } else {
            // An existing template keeps its name, customer and creation data, and only the
            // modifier, modification time and six action columns change.
            Row row = dataObject.getFirstRow("LeakPrevention");
            row.set("MODIFIED_USERID", leakPreventionMap.get("modifiedUserID"));
            row.set("MODIFIED_TIME", leakPreventionMap.get("modifiedTime"));
            row.set("SCREEN_CAPTURE_ACTION", leakPreventionMap.get("screenCaptureAction"));
            row.set("EMAIL_ACTION", leakPreventionMap.get("emailAction"));
            row.set("FILE_ACCESS_ACTION", leakPreventionMap.get("fileAccessAction"));
            row.set("FILE_UPLOAD_ACTION", leakPreventionMap.get("fileUploadAction"));
            row.set("USB_ACTION", leakPreventionMap.get("usbTransferAction"));
            row.set("PRINT_ACTION", leakPreventionMap.get("printAction"));
            dataObject.updateRow(row);
        }
        // Both paths are written by this one call, and its returned object is read because it
        // carries the stored row with its PREVENTION_ID.
        dataObject = SyMUtil.getPersistence().update(dataObject);
        templateId = (Long) dataObject.getRow("LeakPrevention").get("PREVENTION_ID");
        return templateId;
    }
}
