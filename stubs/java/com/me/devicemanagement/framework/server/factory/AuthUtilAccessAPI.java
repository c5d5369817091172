// Stand-in of the host server framework: the thread-bound signed-in user (set by the launcher's sign-in filter and by tests).
package com.me.devicemanagement.framework.server.factory;

import com.me.dc.uac.api.v1.model.DCUser;

public class AuthUtilAccessAPI {

    private static final ThreadLocal<DCUser> CURRENT_USER = new ThreadLocal<DCUser>();

    private static AuthUtilAccessAPI instance = null;

    private AuthUtilAccessAPI() {
    }

    public static AuthUtilAccessAPI getInstance() {
        if (instance == null) {
            instance = new AuthUtilAccessAPI();
        }
        return instance;
    }

    public static void setCurrentUser(DCUser user) {
        CURRENT_USER.set(user);
    }

    public static void clearCurrentUser() {
        CURRENT_USER.remove();
    }

    public static DCUser getCurrentUser() {
        return CURRENT_USER.get();
    }

    // Null when no user is signed in on this thread (queue and scheduler threads).
    public Long getLoginID() {
        DCUser user = CURRENT_USER.get();
        return user == null ? null : user.getLoginID();
    }

    public Long getUserID() {
        DCUser user = CURRENT_USER.get();
        return user == null ? null : user.getUserID();
    }

    public String getLoginName() {
        DCUser user = CURRENT_USER.get();
        return user == null ? null : user.getName();
    }
}
