// Stand-in of the host server framework: endpoint-security services; keeps the server info props of the help links.
package com.me.dc.server.factory.smp;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UESAPI {

    private static final Logger LOGGER = Logger.getLogger(UESAPI.class.getName());
    private static UESAPI uesAPI = null;
    private final Properties serverInfoProps = new Properties();

    private UESAPI() {
    }

    public static UESAPI getInstance() {
        if (uesAPI == null) {
            uesAPI = new UESAPI();
        }
        return uesAPI;
    }

    public void updateHelpUrlInServerInfoProps(Properties serverInfo) {
        if (serverInfo != null) {
            serverInfoProps.putAll(serverInfo);
        }
        LOGGER.log(Level.INFO, "Server info props updated: {0}", serverInfoProps);
    }
}
