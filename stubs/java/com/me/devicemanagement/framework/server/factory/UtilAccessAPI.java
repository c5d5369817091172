// Stand-in of the host server framework: server home and the classification repository URL.
package com.me.devicemanagement.framework.server.factory;

import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.io.File;

public class UtilAccessAPI {

    private static UtilAccessAPI instance = null;

    private UtilAccessAPI() {
    }

    public static UtilAccessAPI getInstance() {
        if (instance == null) {
            instance = new UtilAccessAPI();
        }
        return instance;
    }

    public String getServerHome() {
        return SyMUtil.getInstallationDir();
    }

    // The remote repository can't be had: a setting, by default the folder of sample files in the checkout.
    public String getCrsBaseUrl() {
        return System.getProperty("crs.base.url", new File("stubs/crs").toURI().toString());
    }
}
