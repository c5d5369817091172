// Stand-in of the host server framework: paths of the client-data folder the agents download from, and XML meta files.
package com.me.devicemanagement.framework.server.util;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.xml.Do2XmlConverter;
import com.me.devicemanagement.framework.server.exception.SyMException;

import java.io.File;
import java.util.logging.Logger;

public class DCMetaDataUtil {

    // Kinds of repository data: one copy per customer, or one for all.
    public static final int DS_CUSTOMER_WISE_DATA = 1;
    public static final int DS_GLOBAL_DATA = 2;

    protected Logger logger = Logger.getLogger(getClass().getName());

    private static DCMetaDataUtil instance = null;

    protected DCMetaDataUtil() {
    }

    public static DCMetaDataUtil getInstance() {
        if (instance == null) {
            instance = new DCMetaDataUtil();
        }
        return instance;
    }

    // <server home>/webapps/DesktopCentral/client-data/<customerID>
    public String getClientDataDir(Long customerID) {
        return SyMUtil.getInstallationDir() + File.separator + "webapps" + File.separator + "DesktopCentral"
                + File.separator + "client-data" + File.separator + customerID;
    }

    // <client data dir>/collections/<collectionID>/<fileName>
    public String getXMLFilePathForColln(Long customerID, Long collectionID, String fileName) {
        return getClientDataDir(customerID) + File.separator + "collections" + File.separator + collectionID + File.separator + fileName;
    }

    // <client data dir>/<domain>/<fileName>
    public String getXMLFilePathForDomain(Long customerID, String domainName, String fileName) {
        return getClientDataDir(customerID) + File.separator + domainName + File.separator + fileName;
    }

    // The host's own keys are the file names themselves; modules map theirs.
    public String getMetaDataFileNameForKey(String metaDataKey) {
        return metaDataKey;
    }

    public void generateXML(DataObject dataObject, String filePath) throws SyMException {
        try {
            File parent = new File(filePath).getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            Do2XmlConverter.transform(dataObject, filePath, true);
        } catch (Exception e) {
            throw new SyMException("Could not write " + filePath, e);
        }
    }
}
