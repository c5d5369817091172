// Stand-in of the host server framework: hands out the host's DLP meta-data API and the DLP module's DLPAPIFACTORY.
package com.me.dc.server.factory;

import com.me.dc.server.factory.smp.DLPAPIFACTORY;

/**
 * The launcher registers the module's implementation: setDLPApiFactory(new DlpInternalController()).
 */
public class DLPApiFactoryProvider {

    private static volatile DLPAPIFACTORY dlpApiFactory = null;

    private DLPApiFactoryProvider() {
    }

    public static DLPMetaDataAPI getDLPMetaDataApi() {
        return DLPMetaDataAPI.getInstance();
    }

    public static void setDLPApiFactory(DLPAPIFACTORY factory) {
        dlpApiFactory = factory;
    }

    /** The registered DLP module API, or null before the launcher registered it. */
    public static DLPAPIFACTORY getDLPApiFactory() {
        return dlpApiFactory;
    }
}
