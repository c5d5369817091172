// Stand-in of the host server framework: base of a module's e-mail alert (builds the mail data and subject).
package com.me.devicemanagement.framework.server.alerts;

import com.adventnet.persistence.DataObject;

import org.json.JSONObject;

public abstract class DCEMailAlertData {

    protected String mailSubject;

    // Loads the data the mail shows; dataObject is whatever the host already has (null here).
    public abstract DataObject createEmailAlertDO(JSONObject jsonObj, DataObject dataObject) throws Exception;

    // Writes the data as XML to the given file; false when nothing was written.
    public abstract boolean generateXMLDataFile(String fileName, DataObject dataObject) throws Exception;

    public String getMailSubject() {
        return mailSubject;
    }
}
