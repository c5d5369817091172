// Stand-in of the host server framework: the product search index; there is no search index here.
package com.me.devicemanagement.framework.server.factory;

import java.util.logging.Level;
import java.util.logging.Logger;

public class SearchProductSpecificHandler {

    private static final Logger LOGGER = Logger.getLogger(SearchProductSpecificHandler.class.getName());

    private static SearchProductSpecificHandler instance = null;

    private SearchProductSpecificHandler() {
    }

    public static SearchProductSpecificHandler getInstance() {
        if (instance == null) {
            instance = new SearchProductSpecificHandler();
        }
        return instance;
    }

    // Host side effect only (rebuilds the host's search index); nothing to show, so it only logs.
    public void updateMainIndexFile(boolean isFullUpdate, String reason) {
        LOGGER.log(Level.FINE, "Search index update requested: full={0}, reason={1}", new Object[]{isFullUpdate, reason});
    }
}
