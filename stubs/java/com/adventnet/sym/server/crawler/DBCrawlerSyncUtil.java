// Stand-in of the host server framework: parameters of the classification-repository sync, kept in CrawlerParams / StaticCrawlerParams.
package com.adventnet.sym.server.crawler;

import com.adventnet.sym.server.util.HostTableUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Static params (StaticCrawlerParams) are the sync's flags; the others (CrawlerParams) its last results.
 */
public class DBCrawlerSyncUtil {

    private static final Logger LOGGER = Logger.getLogger(DBCrawlerSyncUtil.class.getName());

    private DBCrawlerSyncUtil() {
    }

    public static String getCrawlerParam(String paramName) {
        return get("CRAWLERPARAMS", paramName);
    }

    public static void updateCrawlerParam(String paramName, String paramValue) {
        set("CRAWLERPARAMS", paramName, paramValue);
    }

    public static String getStaticCrawlerParam(String paramName) {
        return get("STATICCRAWLERPARAMS", paramName);
    }

    public static void updateStaticCrawlerParam(String paramName, String paramValue) {
        set("STATICCRAWLERPARAMS", paramName, paramValue);
    }

    public static void deleteStaticCrawlerParam(String paramName) {
        try {
            HostTableUtil.update("DELETE FROM \"STATICCRAWLERPARAMS\" WHERE \"PARAM_NAME\" = ?", paramName);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Crawler param " + paramName + " could not be deleted", e);
        }
    }

    private static String get(String table, String paramName) {
        try {
            Object value = HostTableUtil.value("SELECT \"PARAM_VALUE\" FROM \"" + table + "\" WHERE \"PARAM_NAME\" = ?", paramName);
            return value == null ? null : value.toString();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Crawler param " + paramName + " could not be read", e);
            return null;
        }
    }

    private static void set(String table, String paramName, String paramValue) {
        try {
            HostTableUtil.update("MERGE INTO \"" + table + "\" (\"PARAM_NAME\", \"PARAM_VALUE\") KEY (\"PARAM_NAME\") VALUES (?, ?)", paramName, paramValue);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Crawler param " + paramName + " could not be stored", e);
        }
    }
}
