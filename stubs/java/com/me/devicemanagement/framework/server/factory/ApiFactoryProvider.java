// Stand-in of the host server framework: hands out the host's service objects.
package com.me.devicemanagement.framework.server.factory;

public class ApiFactoryProvider {

    private ApiFactoryProvider() {
    }

    public static AuthUtilAccessAPI getAuthUtilAccessAPI() {
        return AuthUtilAccessAPI.getInstance();
    }

    public static FileAccessAPI getFileAccessAPI() {
        return FileAccessAPI.getInstance();
    }

    public static SchedulerAPI getSchedulerAPI() {
        return SchedulerAPI.getInstance();
    }

    public static CacheAccessAPI getCacheAccessAPI() {
        return CacheAccessAPI.getInstance();
    }

    public static DemoUtilAPI getDemoUtilAPI() {
        return DemoUtilAPI.getInstance();
    }

    public static UtilAccessAPI getUtilAccessAPI() {
        return UtilAccessAPI.getInstance();
    }

    public static SearchProductSpecificHandler getSearchProductSpecificHandler() {
        return SearchProductSpecificHandler.getInstance();
    }
}
