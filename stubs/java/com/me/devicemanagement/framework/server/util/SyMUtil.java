// Stand-in of the host server framework: server home, clock, persistence handle and the SyMParameter store.
package com.me.devicemanagement.framework.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

public class SyMUtil {
    protected static final Logger logger = Logger.getLogger(SyMUtil.class.getName());
    private static final String PARAM_TABLE = "SyMParameter";

    public static Persistence getPersistence() {
        return Persistence.getInstance();
    }

    /** Absolute path of the server home (system property server.home, default "server-home"); created if missing. */
    public static String getInstallationDir() {
        File home = new File(System.getProperty("server.home", "server-home")).getAbsoluteFile();
        if (!home.exists()) {
            home.mkdirs();
        }
        return home.getAbsolutePath();
    }

    public static Long getCurrentTime() {
        return System.currentTimeMillis();
    }

    public static Long getCurrentTimeInMillis() {
        return System.currentTimeMillis();
    }

    public static String getCurrentTimeWithDate() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    public static JSONObject convertStringToJSONObject(String text) {
        try {
            return new JSONObject(text);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Not a JSON object: {0}", text);
            return null;
        }
    }

    /** The stored value of the parameter, or null. */
    public static String getSyMParameterFromDB(String paramName) {
        try {
            DataObject dobj = getPersistence().get(PARAM_TABLE,
                    new Criteria(Column.getColumn(PARAM_TABLE, "PARAM_NAME"), paramName, QueryConstants.EQUAL));
            Row row = dobj.getRow(PARAM_TABLE);
            return row == null ? null : (String) row.get("PARAM_VALUE");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Cannot read parameter " + paramName, e);
            return null;
        }
    }

    /** Adds the parameter or replaces its value. */
    public static void updateSyMParameter(String paramName, String paramValue) {
        try {
            DataObject dobj = getPersistence().get(PARAM_TABLE,
                    new Criteria(Column.getColumn(PARAM_TABLE, "PARAM_NAME"), paramName, QueryConstants.EQUAL));
            Row row = dobj.getRow(PARAM_TABLE);
            if (row == null) {
                row = new Row(PARAM_TABLE);
                row.set("PARAM_NAME", paramName);
                row.set("PARAM_VALUE", paramValue);
                dobj.addRow(row);
            } else {
                row.set("PARAM_VALUE", paramValue);
                dobj.updateRow(row);
            }
            getPersistence().update(dobj);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Cannot store parameter " + paramName, e);
        }
    }
}
