// Stand-in of the host server framework: event log constants.
package com.me.devicemanagement.framework.server.eventlog;

public class EventConstant {

    // Login name of the host's system user, the actor of server-driven actions.
    public static final String DC_SYSTEM_USER = "DC-SYSTEM-USER";

    private EventConstant() {
    }
}
