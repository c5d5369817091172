// Stand-in of the host server framework: meta data the agents download (params, repositories, agent settings) written as JSON under the client data folder.
package com.me.dc.server.factory;

import com.adventnet.sym.server.util.AgentSettingsUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.util.DCMetaDataUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Files (under DCMetaDataUtil.getClientDataDir(customerId)): master-meta-data.json (params and
 * repositories), customer-meta-data.json (customer meta keys), meta-data/<domain>.json (domain meta
 * keys), agent-settings.json.
 */
public class DcMetaDataAPI {

    private static final Logger LOGGER = Logger.getLogger(DcMetaDataAPI.class.getName());
    private static DcMetaDataAPI dcMetaDataAPI = null;

    private final Map<Long, JSONObject> masterParams = new ConcurrentHashMap<>();
    private final Map<Long, JSONObject> repositories = new ConcurrentHashMap<>();
    private final JSONObject allCustomerRepositories = new JSONObject();
    private final Map<Long, JSONObject> customerMeta = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> domainMeta = new ConcurrentHashMap<>();

    private DcMetaDataAPI() {
    }

    public static DcMetaDataAPI getInstance() {
        if (dcMetaDataAPI == null) {
            dcMetaDataAPI = new DcMetaDataAPI();
        }
        return dcMetaDataAPI;
    }

    private static JSONObject of(Map<Long, JSONObject> map, Long customerId) {
        return map.computeIfAbsent(customerId == null ? 0L : customerId, k -> new JSONObject());
    }

    public String getClientDataDirRelative(Long customerId) {
        return "client-data" + File.separator + customerId;
    }

    public String getClientDataDirRelative() {
        return "client-data";
    }

    /** Collection file of a configuration, e.g. config 2030 gives "config-2030.xml". */
    public String getConfigFileName(Integer configId) {
        return "config-" + configId + ".xml";
    }

    public void addOrUpdateMasterMetaDataParam(String paramName, String paramValue, Long customerId) throws SyMException {
        of(masterParams, customerId).put(paramName, paramValue);
    }

    public void addOrUpdateMasterRepository(String repositoryName, String relativeDir, String fileName, int dataScope, Long customerId) throws SyMException {
        JSONObject repository = new JSONObject();
        repository.put("dir", relativeDir == null ? JSONObject.NULL : relativeDir);
        repository.put("file", fileName == null ? JSONObject.NULL : fileName);
        repository.put("scope", dataScope);
        repository.put("version", System.currentTimeMillis());
        of(repositories, customerId).put(repositoryName, repository);
    }

    public void addOrUpdateMasterRepositoryForAllCustomers(String repositoryName, String relativeDir, String fileName, int dataScope) throws SyMException {
        JSONObject repository = new JSONObject();
        repository.put("dir", relativeDir == null ? JSONObject.NULL : relativeDir);
        repository.put("file", fileName == null ? JSONObject.NULL : fileName);
        repository.put("scope", dataScope);
        repository.put("version", System.currentTimeMillis());
        synchronized (allCustomerRepositories) {
            allCustomerRepositories.put(repositoryName, repository);
        }
    }

    public void generateMasterMetaData(Long customerId) throws SyMException {
        JSONObject master = new JSONObject();
        master.put("params", of(masterParams, customerId));
        JSONObject repos = new JSONObject(of(repositories, customerId).toString());
        synchronized (allCustomerRepositories) {
            for (String key : allCustomerRepositories.keySet()) {
                repos.put(key, allCustomerRepositories.get(key));
            }
        }
        master.put("repositories", repos);
        write(customerId, "master-meta-data.json", master);
    }

    public void addOrUpdateCustomerMeta(String metaDataKey, Long customerID) throws SyMException {
        of(customerMeta, customerID).put(metaDataKey, System.currentTimeMillis());
    }

    public void generateCustomerMetaData(Long customerID) throws SyMException {
        write(customerID, "customer-meta-data.json", of(customerMeta, customerID));
    }

    public void addOrUpdateMetaData(String metaDataKey, Long customerID, String nameSpace) throws SyMException {
        domainMeta.computeIfAbsent(customerID + "/" + nameSpace, k -> new JSONObject()).put(metaDataKey, System.currentTimeMillis());
    }

    public void generateMetaData(Long customerID, String nameSpace, boolean isFullGeneration) throws SyMException {
        JSONObject meta = domainMeta.computeIfAbsent(customerID + "/" + nameSpace, k -> new JSONObject());
        write(customerID, "meta-data" + File.separator + nameSpace + ".json", meta);
    }

    /** The customer's agent settings (AgentSettingsUtil) as the file agents read. */
    public void generateAgentSettingsXML(Long customerId) throws SyMException {
        Properties settings = AgentSettingsUtil.getAgentSettings(customerId);
        JSONObject json = new JSONObject();
        for (String name : settings.stringPropertyNames()) {
            json.put(name, settings.getProperty(name));
        }
        write(customerId, "agent-settings.json", json);
    }

    private void write(Long customerId, String fileName, JSONObject content) throws SyMException {
        File file = new File(DCMetaDataUtil.getInstance().getClientDataDir(customerId), fileName);
        try {
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), content.toString(2).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Meta data file " + file + " could not be written", e);
            SyMException ex = new SyMException("Meta data file could not be written: " + file);
            ex.initCause(e);
            throw ex;
        }
    }
}
