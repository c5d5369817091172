// Stand-in of the host server framework: collection lookups over the host's collection tables.
package com.adventnet.sym.server.config;

import com.adventnet.sym.server.util.HostTableUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class CollectionUtilCore {

    private static final Logger LOGGER = Logger.getLogger(CollectionUtilCore.class.getName());

    private CollectionUtilCore() {
    }

    /** The CONFIG_ID of the collection's config data, or null when the collection has none. */
    public static Integer getConfigIdForCollectionId(Long collectionId) {
        try {
            Object configId = HostTableUtil.value("SELECT cd.\"CONFIG_ID\" FROM \"CFGDATATOCOLLECTION\" cc JOIN \"CONFIGDATA\" cd"
                    + " ON cd.\"CONFIG_DATA_ID\" = cc.\"CONFIG_DATA_ID\" WHERE cc.\"COLLECTION_ID\" = ?", collectionId);
            return configId == null ? null : ((Number) configId).intValue();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Config id of collection " + collectionId + " could not be read", e);
            return null;
        }
    }
}
