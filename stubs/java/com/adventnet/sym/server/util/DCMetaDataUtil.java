// Stand-in of the host server framework: paths of collection and domain meta files, and rows written out as XML.
package com.adventnet.sym.server.util;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.exception.SyMException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.List;

/**
 * Paths are those of com.me.devicemanagement.framework.server.util.DCMetaDataUtil:
 * <client data>/collections/<collectionId>/<file> and <client data>/<domain>/<file>.
 */
public class DCMetaDataUtil {

    public static final int DS_GLOBAL_DATA = 1;
    public static final int DS_CUSTOMER_WISE_DATA = 2;

    private static DCMetaDataUtil dcMetaDataUtil = null;

    protected DCMetaDataUtil() {
    }

    public static DCMetaDataUtil getInstance() {
        if (dcMetaDataUtil == null) {
            dcMetaDataUtil = new DCMetaDataUtil();
        }
        return dcMetaDataUtil;
    }

    public String getXMLFilePathForColln(Long customerID, Long collectionID, String fileName) {
        return com.me.devicemanagement.framework.server.util.DCMetaDataUtil.getInstance().getXMLFilePathForColln(customerID, collectionID, fileName);
    }

    public String getXMLFilePathForDomain(Long customerID, String domainName, String fileName) {
        return com.me.devicemanagement.framework.server.util.DCMetaDataUtil.getInstance().getXMLFilePathForDomain(customerID, domainName, fileName);
    }

    /** Every row of every table of the DataObject as <Table COLUMN="value" .../> under <DataObject>. */
    public void generateXML(DataObject dataObject, String filePath) throws SyMException {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<DataObject>\n");
        File file = new File(filePath);
        try {
            if (dataObject != null) {
                for (Object tableName : (List) dataObject.getTableNames()) {
                    Iterator rows = dataObject.getRows(tableName.toString());
                    while (rows != null && rows.hasNext()) {
                        Row row = (Row) rows.next();
                        xml.append("  <").append(tableName);
                        for (Object column : row.getColumns()) {
                            Object value = row.get(column.toString());
                            if (value != null) {
                                xml.append(' ').append(column).append("=\"").append(escape(value.toString())).append('"');
                            }
                        }
                        xml.append("/>\n");
                    }
                }
            }
            xml.append("</DataObject>\n");
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), xml.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            SyMException ex = new SyMException("XML file could not be written: " + filePath);
            ex.initCause(e);
            throw ex;
        }
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
