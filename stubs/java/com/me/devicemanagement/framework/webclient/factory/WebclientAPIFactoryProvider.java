// Stand-in of the host server framework: hands out the web client's helper APIs.
package com.me.devicemanagement.framework.webclient.factory;

public class WebclientAPIFactoryProvider {

    private WebclientAPIFactoryProvider() {
    }

    public static FormFileAPI getFormFileAPI() {
        return FormFileAPI.getInstance();
    }
}
