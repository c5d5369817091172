// Stand-in of the host server framework: registry of configuration types (config id -> Configuration class and handler) and request checks.
package com.me.dc.configuration.core;

import com.adventnet.sym.server.config.ConfigHandlerCore;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The launcher registers each configuration type it serves, e.g.
 * registerConfiguration(2030, "DLP", DlpConfig.class, DlpConfigHandler.getInstance()).
 */
public class SingleConfigUtilCore {

    private static final Logger LOGGER = Logger.getLogger(SingleConfigUtilCore.class.getName());
    public static final int DEPLOY_IMMEDIATELY = 1;
    public static final int DEPLOY_AT_REFRESH = 2;

    private static SingleConfigUtilCore singleConfigUtilCore = null;

    private final Map<Integer, Class<? extends Configuration>> configClasses = new ConcurrentHashMap<>();
    private final Map<Integer, ConfigHandlerCore> configHandlers = new ConcurrentHashMap<>();
    private final Map<String, Integer> configIdsByName = new ConcurrentHashMap<>();

    private SingleConfigUtilCore() {
    }

    public static SingleConfigUtilCore getInstance() {
        if (singleConfigUtilCore == null) {
            singleConfigUtilCore = new SingleConfigUtilCore();
        }
        return singleConfigUtilCore;
    }

    public void registerConfiguration(int configId, String configName, Class<? extends Configuration> configClass, ConfigHandlerCore handler) {
        configClasses.put(configId, configClass);
        configHandlers.put(configId, handler);
        configIdsByName.put(configName, configId);
        LOGGER.log(Level.INFO, "Configuration {0} ({1}) registered with {2}", new Object[]{configId, configName, configClass.getName()});
    }

    public Class<? extends Configuration> getConfigurationClass(int configId) {
        return configClasses.get(configId);
    }

    public ConfigHandlerCore getConfigHandler(int configId) {
        return configHandlers.get(configId);
    }

    public Integer getConfigId(String configName) {
        return configIdsByName.get(configName);
    }

    public String getConfigName(int configId) {
        for (Map.Entry<String, Integer> entry : configIdsByName.entrySet()) {
            if (entry.getValue() == configId) {
                return entry.getKey();
            }
        }
        return null;
    }

    /** The request must name a registered type in configDetails and carry a label, a config type and a target. */
    public boolean checkValidApiProps(Map configFieldsMap, int configId) {
        if (configFieldsMap == null || !configClasses.containsKey(configId)) {
            return false;
        }
        Object details = configFieldsMap.get("configDetails");
        if (!(details instanceof List) || ((List) details).isEmpty()) {
            return false;
        }
        for (Object detail : (List) details) {
            if (!(detail instanceof Map) || !Integer.valueOf(configId).equals(configIdsByName.get(String.valueOf(((Map) detail).get("configName"))))) {
                return false;
            }
        }
        return configFieldsMap.get("label") != null && configFieldsMap.get("configType") != null && configFieldsMap.get("targetData") != null;
    }

    public Integer getDeployAction(Boolean isImmediate) {
        return Boolean.TRUE.equals(isImmediate) ? DEPLOY_IMMEDIATELY : DEPLOY_AT_REFRESH;
    }
}
