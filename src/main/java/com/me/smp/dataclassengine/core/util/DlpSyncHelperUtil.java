package com.me.smp.dataclassengine.core.util;

import com.adventnet.sym.server.crawler.DBCrawlerSyncUtil;

import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keeps the If-Modified-Since markers of the classification repository modules. A marker holds the
 * last-modified time of the module file that was last applied; a module with no marker is
 * downloaded and applied again in full.
 */
public class DlpSyncHelperUtil {

    private static final Logger LOGGER = Logger.getLogger("DlpCrsLogger");
    /**
     * The modules whose markers deleteIfModifiedSinceParam clears. A module left off this list
     * keeps its marker, so a reset would not re-apply it in full.
     */
    private static final List<String> SYNC_MODULES = Arrays.asList("additional-rules", "data-classifications");
    private static DlpSyncHelperUtil dlpSyncHelperUtil = null;

    private DlpSyncHelperUtil() {
    }

    public static DlpSyncHelperUtil getInstance() {
        if (dlpSyncHelperUtil == null) {
            dlpSyncHelperUtil = new DlpSyncHelperUtil();
        }
        return dlpSyncHelperUtil;
    }

    /**
     * Name of the crawler param that holds the marker of one module.
     */
    public String getIfModifiedSinceParamName(String moduleKeyName) {
        // The key goes in unchanged, with no change of case. For example, "additional-rules" gives
        // DLP_CRS_additional-rules_IF_MODIFIED_SINCE.
        return "DLP_CRS_" + moduleKeyName + "_IF_MODIFIED_SINCE";
    }

    /**
     * Clears the markers of every module, so the next sync downloads and applies all of them.
     */
    public void deleteIfModifiedSinceParam() {
        for (String moduleKeyName : SYNC_MODULES) {
            // Each delete has its own try, so one failure still leaves the other module's marker
            // cleared. The closing INFO line is logged even then.
            try {
                DBCrawlerSyncUtil.deleteStaticCrawlerParam(getIfModifiedSinceParamName(moduleKeyName));
            } catch (Exception ex) {
                LOGGER.log(Level.WARNING, "Could not delete the if_modified_since param of " + moduleKeyName, ex);
            }
        }
        LOGGER.log(Level.INFO, "if_modified_since params of the DLP repository modules deleted");
    }
}
