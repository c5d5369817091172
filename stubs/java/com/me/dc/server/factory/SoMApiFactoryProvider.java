// Stand-in of the host server framework: hands out the agent meta-data API.
package com.me.dc.server.factory;

public class SoMApiFactoryProvider {

    private SoMApiFactoryProvider() {
    }

    public static DcMetaDataAPI getDcMetaDataAPI() {
        return DcMetaDataAPI.getInstance();
    }
}
