// Stand-in of the host server framework: role checks of a login (the host's user and role tables, through DMUserHandler).
package com.adventnet.sym.server.authentication;

import com.me.devicemanagement.framework.server.authentication.DMUserHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

public class SoMUserHandler {

    private static final Logger LOGGER = Logger.getLogger(SoMUserHandler.class.getName());

    private SoMUserHandler() {
    }

    /** False when the login lacks the role or the lookup fails. */
    public static boolean isUserInRole(Long loginId, String roleName) {
        try {
            return Boolean.TRUE.equals(DMUserHandler.isUserInRole(loginId, roleName));
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Role " + roleName + " of login " + loginId + " could not be read", e);
            return false;
        }
    }
}
