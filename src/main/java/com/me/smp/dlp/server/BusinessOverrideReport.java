/*
 * Builds the email-alert data for business overrides. createEmailAlertDO reads file audit ids from
 * the alert JSON, and getLatestDBData loads the matching override rows with their resource, file
 * and justification details. EVENT_TIME is converted before the DataObject is returned.
 * generateXMLDataFile then writes that object out as XML.
 */
package com.me.smp.dlp.server;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.xml.Do2XmlConverter;
import com.me.devicemanagement.framework.server.alerts.DCEMailAlertData;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.smp.dlp.core.util.DlpCommonUtil;
import com.me.smp.dlp.core.util.FalsePositiveUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class BusinessOverrideReport extends DCEMailAlertData {

    private Logger logger = Logger.getLogger("DataLossPreventionLogger");
    private static final String SOURCE_CLASS =BusinessOverrideReport.class.getName();
    @Override
    public DataObject createEmailAlertDO(JSONObject jsonObj,
            DataObject dataObject) throws Exception {
        // Sets the inherited mailSubject, so the alert carries this subject along with the data
        // returned below.
        this.mailSubject = "Endpoint DLP Plus Business Overrides";
        List<Long> fileAuditIds = new ArrayList<Long>();
        // Each element must be an object with a long "value"; for example,
        // [{"value":101},{"value":102}] yields ids 101 and 102. getJSONArray throws if the key is
        // missing or is not an array.
        JSONArray fileAuditArray = jsonObj.getJSONArray("fileAuditIds");
        if(fileAuditArray != null) {
            for (int i=0; i< fileAuditArray.length(); i++) {
                JSONObject fileAuditArrayJSONObject = fileAuditArray.getJSONObject(i);
                fileAuditIds.add(fileAuditArrayJSONObject.getLong("value"));
            }
        }
        dataObject  = getLatestDBData(fileAuditIds);
        // Must run after the query, because it works on the loaded ResFileAudit EVENT_TIME values;
        // the converted object is what gets returned.
        dataObject = DlpCommonUtil.getInstance().changeLongToDate(dataObject, "ResFileAudit", "EVENT_TIME");
        return dataObject ;
    }

    @Override
    public boolean generateXMLDataFile(String s, DataObject dataObject) throws Exception {
        // Stays false when dataObject is null, and also when the transform throws, because that
        // exception is logged here and not rethrown.
        boolean generated = false;
        try {
            if (dataObject != null) {
                Do2XmlConverter.transform(dataObject, s,true);
                generated = true;
            }
        }catch(Exception e){
            // The exception is formatted into the {1} placeholder of the message.
            logger.log(Level.SEVERE, "Exception in class: {0}, method: generateXMLDataFile {1}", new Object[]{SOURCE_CLASS,e});
        }
        return generated;
    }
    private DataObject getLatestDBData(List<Long> fileAuditIds) throws DataAccessException {
        // Starts from the override query built by FalsePositiveUtil. Only DLPJustification is
        // joined here, so the Resource, ResFileAudit, EventFiles and ResBusinessOverride columns
        // selected below depend on that query already joining those tables.
        SelectQuery selectQuery = FalsePositiveUtil.getInstance().getOverrideSQ(null,null);
        selectQuery.addJoin(new Join("ResBusinessOverride","DLPJustification", new String[]{"JUSTICATION_ID"}, new String[]{"JUSTICATION_ID"}, 2));
        selectQuery.setCriteria(new Criteria(new Column("ResFileAudit", "FILE_AUDIT_ID"), fileAuditIds.toArray(), 8));
        selectQuery.addSelectColumn(new Column("Resource", "RESOURCE_ID"));
        selectQuery.addSelectColumn(new Column("Resource", "NAME"));
        selectQuery.addSelectColumn(new Column("ResFileAudit", "*"));
        selectQuery.addSelectColumn(new Column("EventFiles", "FILE_ID"));
        selectQuery.addSelectColumn(new Column("EventFiles", "FILE_AUDIT_ID"));
        selectQuery.addSelectColumn(new Column("EventFiles", "FILE_NAME"));
        selectQuery.addSelectColumn(new Column("ResBusinessOverride", "*"));
        selectQuery.addSelectColumn(new Column("DLPJustification", "*"));


        DataObject existingDataObject = SyMUtil.getPersistence().get(selectQuery);
        return existingDataObject;
    }
}
