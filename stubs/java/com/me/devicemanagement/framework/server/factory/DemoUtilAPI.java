// Stand-in of the host server framework: tells whether the server runs as a demo (read-only) installation.
package com.me.devicemanagement.framework.server.factory;

public class DemoUtilAPI {

    private static boolean demoMode = Boolean.getBoolean("demo.mode");

    private static DemoUtilAPI instance = null;

    private DemoUtilAPI() {
    }

    public static DemoUtilAPI getInstance() {
        if (instance == null) {
            instance = new DemoUtilAPI();
        }
        return instance;
    }

    // Off unless the system property demo.mode is true or a test switches it on.
    public boolean isDemoMode() {
        return demoMode;
    }

    public static void setDemoMode(boolean demo) {
        demoMode = demo;
    }
}
