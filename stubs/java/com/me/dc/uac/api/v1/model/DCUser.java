// Stand-in of the host server framework: the signed-in user (principal) with its ids, customer and role names.
package com.me.dc.uac.api.v1.model;

import com.me.ems.framework.uac.api.v1.model.User;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

// A User (java.security.Principal) with the host ids and roles.
public class DCUser extends User {

    private final Long userID;
    private final Long loginID;
    private final String name;
    private final Long customerID;
    private final Set<String> roles;

    public DCUser(Long userID, Long loginID, String name, Long customerID, Collection<String> roles) {
        super(name);
        this.userID = userID;
        this.loginID = loginID;
        this.name = name;
        this.customerID = customerID;
        this.roles = roles == null ? new HashSet<String>() : new HashSet<String>(roles);
    }

    public Long getUserID() {
        return userID;
    }

    public Long getLoginID() {
        return loginID;
    }

    @Override
    public String getName() {
        return name;
    }

    public Long getCustomerID() {
        return customerID;
    }

    public boolean isUserInRole(String role) {
        return roles.contains(role);
    }

    public Set<String> getRoles() {
        return Collections.unmodifiableSet(roles);
    }

    @Override
    public String toString() {
        return "DCUser[" + name + ", userID=" + userID + ", loginID=" + loginID + ", customerID=" + customerID + "]";
    }
}
