// Stand-in of the host server framework: hands out the endpoint-security API of the host.
package com.me.dc.server.factory.smp;

public class SMPAPIFactoryProvider {

    private SMPAPIFactoryProvider() {
    }

    public static UESAPI getUESAPI() {
        return UESAPI.getInstance();
    }
}
