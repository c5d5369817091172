// Stand-in of the host server framework: per-customer agent settings, kept as properties files under <server home>/agent-settings/.
package com.adventnet.sym.server.util;

import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Agents can't be reached: the settings they would get are kept in <customerId>.properties
 * (menu settings) and <customerId>-post-install.properties (post-install scans).
 */
public class AgentSettingsUtil {

    private AgentSettingsUtil() {
    }

    public static synchronized void addOrUpdateAgentSettings(Properties agentProps) throws SyMException {
        merge(agentProps, "");
    }

    public static synchronized void addOrUpdateAgentPostInstSettings(Properties postInstallProps) throws SyMException {
        merge(postInstallProps, "-post-install");
    }

    /** Menu and post-install settings of the customer together. */
    public static synchronized Properties getAgentSettings(Long customerId) {
        Properties settings = new Properties();
        settings.putAll(load(file(customerId, "")));
        settings.putAll(load(file(customerId, "-post-install")));
        return settings;
    }

    private static File file(Long customerId, String suffix) {
        File dir = new File(SyMUtil.getInstallationDir(), "agent-settings");
        dir.mkdirs();
        return new File(dir, customerId + suffix + ".properties");
    }

    private static Properties load(File file) {
        Properties props = new Properties();
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                props.load(in);
            } catch (Exception e) {
                java.util.logging.Logger.getLogger(AgentSettingsUtil.class.getName()).log(java.util.logging.Level.WARNING, "Settings " + file + " unreadable", e);
            }
        }
        return props;
    }

    private static void merge(Properties given, String suffix) throws SyMException {
        Object customer = given.get("CUSTOMER_ID");
        if (customer == null) {
            throw new SyMException("CUSTOMER_ID is missing in the agent settings");
        }
        File file = file(Long.valueOf(customer.toString()), suffix);
        Properties stored = load(file);
        for (Object key : given.keySet()) {
            if (!"CUSTOMER_ID".equals(key)) {
                stored.setProperty(key.toString(), String.valueOf(given.get(key)));
            }
        }
        try (OutputStream out = new FileOutputStream(file)) {
            stored.store(out, "agent settings");
        } catch (Exception e) {
            SyMException ex = new SyMException("Agent settings could not be stored");
            ex.initCause(e);
            throw ex;
        }
    }
}
