// Stand-in of the host server framework: a console user as the web client's services receive it.
package com.me.ems.framework.uac.api.v1.model;

import java.security.Principal;

public class User implements Principal {

    private String name;

    public User() {
    }

    public User(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }
}
