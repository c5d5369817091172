/*
 * Gathers false-positive details for the audits named in an alert. createEmailAlertDO collects
 * file audit ids from the JSON, and getLatestDBData queries ResFileAudit together with its files,
 * resource, rules and false-positive records. EVENT_TIME is converted before the DataObject is
 * handed back, and generateXMLDataFile writes the result as XML.
 */
package com.me.smp.dlp.server;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.xml.Do2XmlConverter;
import com.me.devicemanagement.framework.server.alerts.DCEMailAlertData;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.smp.dlp.core.util.DlpCommonUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class FPNotificationReport extends DCEMailAlertData{

    private Logger logger = Logger.getLogger("DataLossPreventionLogger");
    private static final String SOURCE_CLASS =FPNotificationReport.class.getName();

    @Override
    public DataObject createEmailAlertDO(JSONObject jsonObj,
                                         DataObject dataObject) throws Exception {
        this.mailSubject = "Endpoint DLP Plus False Positives";
        List<Long> fileAuditIds = new ArrayList<Long>();
        // Elements must look like {"value":101}, and each value is read as a long; getJSONArray
        // throws when the key is absent.
        JSONArray fileAuditArray = jsonObj.getJSONArray("fileAuditIds");
        if (fileAuditArray != null) {
            for (int i = 0; i < fileAuditArray.length(); i++) {
                JSONObject fileAuditArrayJSONObject = fileAuditArray.getJSONObject(i);
                fileAuditIds.add(fileAuditArrayJSONObject.getLong("value"));
            }
        }
        dataObject = getLatestDBData(fileAuditIds);
        // Must follow the query, because it acts on the loaded ResFileAudit EVENT_TIME values.
        dataObject = DlpCommonUtil.getInstance().changeLongToDate(dataObject, "ResFileAudit", "EVENT_TIME");
        return dataObject;
    }

    @Override
    public boolean generateXMLDataFile(String s, DataObject dataObject) throws Exception {
        // Stays false when dataObject is null or when the transform fails; failures are logged,
        // not rethrown.
        boolean generated = false;
        try {
            if (dataObject != null) {
                Do2XmlConverter.transform(dataObject, s, true);
                generated = true;
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in class: " + SOURCE_CLASS + ", method: generateXMLDataFile ", e);
        }
        return generated;
    }

    private DataObject getLatestDBData(List<Long> fileAuditIds) throws DataAccessException {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ResFileAudit"));
        // Inner join to EventFiles restricted to the requested file audit ids
        Criteria joinCriteria = new Criteria(new Column("ResFileAudit", "FILE_AUDIT_ID"), new Column("EventFiles", "FILE_AUDIT_ID"), 0);
        // The id filter sits in the join condition itself, so under this type-2 join only audits
        // whose ids are in the list and that have EventFiles rows reach the result.
        joinCriteria = joinCriteria.and(new Criteria(new Column("ResFileAudit", "FILE_AUDIT_ID"), fileAuditIds.toArray(), 8));
        Join resFileAuditJoin = new Join("ResFileAudit", "EventFiles",joinCriteria, 2);
        selectQuery.addJoin(resFileAuditJoin);
        // Joins Resource on RESOURCE_ID with the same join type as EventFiles, which supplies the
        // resource id and name selected below.
        selectQuery.addJoin(new Join("ResFileAudit", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
        // The remaining joins use type 1 rather than 2. EventRules is joined before
        // ResFPDataClassification and DataRules because both of those join on EventRules columns.
        selectQuery.addJoin(new Join("EventFiles","ResFPCorporateBoundary",new String[] {"FILE_ID"},new String[] {"FILE_ID"},1));        
        selectQuery.addJoin(new Join("EventFiles","EventRules",new String[] {"FILE_ID"},new String[] {"FILE_ID"},1));        
        selectQuery.addJoin(new Join("EventRules","ResFPDataClassification",new String[] {"EVENT_RULE_ID"},new String[] {"EVENT_RULE_ID"},1));        
        selectQuery.addJoin(new Join("EventRules","DataRules",new String[] {"DATARULE_ID"},new String[] {"DATARULE_ID"},1));
        
        selectQuery.addSelectColumn(new Column("Resource", "RESOURCE_ID"));
        selectQuery.addSelectColumn(new Column("Resource", "NAME"));
        selectQuery.addSelectColumn(new Column("ResFileAudit", "*"));
        selectQuery.addSelectColumn(new Column("EventFiles", "FILE_AUDIT_ID"));
        selectQuery.addSelectColumn(new Column("EventFiles", "FILE_ID"));
        selectQuery.addSelectColumn(new Column("EventFiles", "FILE_NAME"));
        selectQuery.addSelectColumn(new Column("ResFPCorporateBoundary", "*"));
        selectQuery.addSelectColumn(new Column("EventRules", "*"));        
        // Only the event rule id and OVERRIDE_TYPE are read from ResFPDataClassification, and only
        // the id and name from DataRules. ResFPCorporateBoundary and EventRules are selected
        // whole.
        selectQuery.addSelectColumn(new Column("ResFPDataClassification", "EVENT_RULE_ID"));
        selectQuery.addSelectColumn(new Column("ResFPDataClassification", "OVERRIDE_TYPE"));        
        selectQuery.addSelectColumn(new Column("DataRules", "DATARULE_ID"));        
        selectQuery.addSelectColumn(new Column("DataRules", "DATARULE_NAME"));        
        
        DataObject existingDataObject = SyMUtil.getPersistence().get(selectQuery);
        return existingDataObject;
    }
}
