// Stand-in of the host server framework: platform id <-> name of configurations.
package com.me.dc.configuration.api.v1.util;

public class ConfigurationUtilCore {

    private static ConfigurationUtilCore configurationUtilCore = null;

    private ConfigurationUtilCore() {
    }

    public static ConfigurationUtilCore getInstance() {
        if (configurationUtilCore == null) {
            configurationUtilCore = new ConfigurationUtilCore();
        }
        return configurationUtilCore;
    }

    public String getPlatformInStr(Integer platformId) {
        if (platformId == null) {
            return "windows";
        }
        switch (platformId) {
            case 2:
                return "mac";
            case 3:
                return "linux";
            default:
                return "windows";
        }
    }

    public Integer getPlatformId(String platform) {
        if ("mac".equalsIgnoreCase(platform)) {
            return 2;
        }
        if ("linux".equalsIgnoreCase(platform)) {
            return 3;
        }
        return 1;
    }
}
