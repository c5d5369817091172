// Stand-in of the host server framework: hands out the device-control meta-data API.
package com.me.dc.server.factory;

public class DCMApiFactoryProvider {

    private DCMApiFactoryProvider() {
    }

    public static DCMMetaDataAPI getDCMMetaDataApi() {
        return DCMMetaDataAPI.getInstance();
    }
}
