/*
 * Loads the DataRules row whose DATARULE_ID matches the alert's "ruleID" as the data for a
 * false-positive email alert, and generateXMLDataFile writes that DataObject as XML.
 */
package com.me.smp.dlp.server;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.xml.Do2XmlConverter;
import com.me.devicemanagement.framework.server.alerts.DCEMailAlertData;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class DlpFalsePositiveReport extends DCEMailAlertData {

    private Logger logger = Logger.getLogger("DataLossPreventionLogger");
    private static final String SOURCE_CLASS =DlpFalsePositiveReport.class.getName();

    @Override
    public DataObject createEmailAlertDO(JSONObject jsonObj,
            DataObject dataObject) throws Exception {
        this.mailSubject = "End Point DLP False Positive Reported";
        // The ruleID value is passed as read from the JSON, without conversion; jsonObj.get throws
        // if the key is missing.
        Criteria criteria = new Criteria(Column.getColumn("DataRules", "DATARULE_ID"), jsonObj.get("ruleID"), 0);
        dataObject = DataAccess.get("DataRules", criteria);
        return dataObject ;
    }

    @Override
    public boolean generateXMLDataFile(String s, DataObject dataObject) throws Exception {
        // False means nothing was written: either dataObject was null, or the transform threw and
        // the exception was logged with its stack trace instead of being propagated.
        boolean generated = false;
        try {
            if (dataObject != null) {
                Do2XmlConverter.transform(dataObject, s,true);
                generated = true;
            }
        }catch(Exception e){
            logger.log(Level.SEVERE, "Exception in class: "+SOURCE_CLASS+", method: generateXMLDataFile ", e);
        }
        return generated;
    }

}
