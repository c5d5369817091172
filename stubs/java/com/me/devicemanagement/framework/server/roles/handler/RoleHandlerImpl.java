// Stand-in of the host server framework: the host's module role handling.
package com.me.devicemanagement.framework.server.roles.handler;

import java.util.logging.Level;
import java.util.logging.Logger;

public class RoleHandlerImpl {

    private static final Logger LOGGER = Logger.getLogger(RoleHandlerImpl.class.getName());

    private static RoleHandlerImpl instance = null;

    private RoleHandlerImpl() {
    }

    public static RoleHandlerImpl getInstance() {
        if (instance == null) {
            instance = new RoleHandlerImpl();
        }
        return instance;
    }

    // Host side effect only (shows/hides the host's role choices per enabled module); the roles
    // themselves live in the host tables and are not changed.
    public void handleUserModuleRoles() {
        LOGGER.log(Level.FINE, "User module roles handled");
    }
}
