// Stand-in of the host server framework: the host's services for the DLP module (configurations, archive settings, devices, apps, params).
package com.me.dc.server.factory;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.config.CollectionUtilCore;
import com.adventnet.sym.server.config.ConfigHandlerCore;
import com.adventnet.sym.server.util.HostTableUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.api.v1.model.ConfigCollection;
import com.me.dc.configuration.api.v1.util.ConfigurationUtilCore;
import com.me.dc.configuration.core.Configuration;
import com.me.dc.configuration.core.SingleConfigUtilCore;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Configurations go through the handler registered for their config id in SingleConfigUtilCore.
 * Archive settings live in the host table ArchiveSettings; integration and meta-data params in SyMParameter.
 */
public class DLPMetaDataAPI {

    private static final Logger LOGGER = Logger.getLogger(DLPMetaDataAPI.class.getName());
    public static final int DELETE_COLLECTION_REQUEST = 6;

    private static DLPMetaDataAPI dlpMetaDataAPI = null;

    private final Set<String> acpDependentModules = ConcurrentHashMap.newKeySet();
    private final Set<String> dcpDependentModules = ConcurrentHashMap.newKeySet();

    private DLPMetaDataAPI() {
    }

    public static DLPMetaDataAPI getInstance() {
        if (dlpMetaDataAPI == null) {
            dlpMetaDataAPI = new DLPMetaDataAPI();
        }
        return dlpMetaDataAPI;
    }

    // ---- configurations ----

    /** Stores and deploys a new collection from a field map such as DlpPolicyDeployService.createMapFields builds. */
    public void persistConfiguration(Long customerID, Map configFieldsMap, DCUser dcUser) throws DCAPIException {
        ConfigCollection collection = toConfigCollection(configFieldsMap, customerID, null);
        ConfigHandlerCore handler = getHandler(collection.configId);
        Properties props = handler.constructSingleConfigProps(collection, "add", dcUser != null ? dcUser.getLoginID() : null);
        try {
            props = handler.persistCollection(props);
            handler.deployCollection(props);
        } catch (SyMException e) {
            LOGGER.log(Level.SEVERE, "Configuration could not be stored", e);
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Configuration could not be stored: " + e.getMessage());
        }
    }

    /** The stored fields of a collection, in the form persistConfiguration takes, plus the given fields. */
    public Map getCollectionDetails(Long collectionId, Hashtable configFieldsTable, DCUser dcUser) throws DCAPIException {
        Map details = new HashMap();
        try {
            List<Map<String, Object>> collections = HostTableUtil.query("SELECT * FROM \"COLLECTION\" WHERE \"COLLECTION_ID\" = ?", collectionId);
            if (collections.isEmpty()) {
                throw new DCAPIException(DCAPIErrorCodes.INVALID_DATA, "No collection " + collectionId);
            }
            Map<String, Object> collection = collections.get(0);
            Integer targetType = collection.get("TARGET_TYPE") == null ? 1 : ((Number) collection.get("TARGET_TYPE")).intValue();
            details.put("label", collection.get("COLLECTION_NAME"));
            details.put("configType", targetType == 1 ? "Computer" : "User");
            details.put("targetType", targetType);
            details.put("platform", ConfigurationUtilCore.getInstance().getPlatformInStr(collection.get("PLATFORM_ID") == null ? null : ((Number) collection.get("PLATFORM_ID")).intValue()));
            List<Long> cgList = new ArrayList<>();
            for (Map<String, Object> row : HostTableUtil.query("SELECT fg.\"GROUP_RESOURCE_ID\" FROM \"FILTERTOCOLLECTION\" fc JOIN \"FILTERTOCUSTOMGROUPREL\" fg"
                    + " ON fg.\"FILTER_ID\" = fc.\"FILTER_ID\" WHERE fc.\"COLLECTION_ID\" = ?", collectionId)) {
                cgList.add(HostTableUtil.toLong(row.get("GROUP_RESOURCE_ID")));
            }
            Map targetData = new LinkedHashMap();
            targetData.put("cgList", cgList);
            details.put("targetData", targetData);
            List configDetails = new ArrayList();
            for (Map<String, Object> row : HostTableUtil.query("SELECT cc.\"CONFIG_DATA_ID\", cd.\"CONFIG_ID\" FROM \"CFGDATATOCOLLECTION\" cc JOIN \"CONFIGDATA\" cd"
                    + " ON cd.\"CONFIG_DATA_ID\" = cc.\"CONFIG_DATA_ID\" WHERE cc.\"COLLECTION_ID\" = ?", collectionId)) {
                int configId = ((Number) row.get("CONFIG_ID")).intValue();
                Class<? extends Configuration> configClass = SingleConfigUtilCore.getInstance().getConfigurationClass(configId);
                if (configClass == null) {
                    continue;
                }
                DataObject configDO = SyMUtil.getPersistence().constructDataObject();
                Row cfgDataToCollnRow = new Row("CfgDataToCollection");
                cfgDataToCollnRow.set("CONFIG_DATA_ID", HostTableUtil.toLong(row.get("CONFIG_DATA_ID")));
                cfgDataToCollnRow.set("COLLECTION_ID", collectionId);
                configDO.addRow(cfgDataToCollnRow);
                LinkedHashMap configDetail = new LinkedHashMap();
                configDetail.put("configName", SingleConfigUtilCore.getInstance().getConfigName(configId));
                configDetail.put("details", configClass.getDeclaredConstructor().newInstance().populateConfigDetails(configDO));
                configDetails.add(configDetail);
            }
            details.put("configDetails", configDetails);
        } catch (DCAPIException e) {
            throw e;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Collection " + collectionId + " could not be read", e);
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Collection could not be read: " + e.getMessage());
        }
        if (configFieldsTable != null) {
            details.putAll(configFieldsTable);
        }
        return details;
    }

    /** Stores the modified collection and deploys it again; returns the collection props. */
    public Hashtable persistModifiedSingleConfig(Long collectionId, Long customerID, Map configFieldsMap, DCUser dcUser) throws DCAPIException {
        ConfigCollection collection = toConfigCollection(configFieldsMap, customerID, collectionId);
        ConfigHandlerCore handler = getHandler(collection.configId);
        Properties props = handler.constructSingleConfigProps(collection, "modify", dcUser != null ? dcUser.getLoginID() : null);
        props.put("collectionId", collectionId);
        try {
            props = handler.persistModifiedCollection(props);
            props = handler.deployCollection(props);
        } catch (SyMException e) {
            LOGGER.log(Level.SEVERE, "Configuration could not be modified", e);
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Configuration could not be modified: " + e.getMessage());
        }
        return new Hashtable(props);
    }

    /** Request 6 deletes the collection props.collectionId through its configuration's handler. */
    public void handleRequest(int requestType, Properties props) throws SyMException {
        if (requestType != DELETE_COLLECTION_REQUEST) {
            LOGGER.log(Level.WARNING, "Request type {0} is not served", requestType);
            return;
        }
        Long collectionId = Long.valueOf(props.get("collectionId").toString());
        Integer configId = CollectionUtilCore.getConfigIdForCollectionId(collectionId);
        ConfigHandlerCore handler = configId == null ? null : SingleConfigUtilCore.getInstance().getConfigHandler(configId);
        if (handler == null) {
            handler = new ConfigHandlerCore();
        }
        handler.deleteCollection(collectionId);
    }

    private ConfigHandlerCore getHandler(Integer configId) throws DCAPIException {
        ConfigHandlerCore handler = configId == null ? null : SingleConfigUtilCore.getInstance().getConfigHandler(configId);
        if (handler == null) {
            throw new DCAPIException(DCAPIErrorCodes.CONFIG_INVALID_INPUT_DATA, "dc.config.errormsg.input_missing", new String[0]);
        }
        return handler;
    }

    private ConfigCollection toConfigCollection(Map configFieldsMap, Long customerID, Long collectionId) {
        ConfigCollection collection = new ConfigCollection();
        collection.collectionId = collectionId;
        collection.customerId = customerID;
        collection.label = (String) configFieldsMap.get("label");
        collection.configType = (String) configFieldsMap.get("configType");
        Object platform = configFieldsMap.get("platform");
        collection.platform = platform instanceof Number ? ((Number) platform).intValue() : ConfigurationUtilCore.getInstance().getPlatformId(platform == null ? null : platform.toString());
        collection.targetData = ConfigHandlerCore.targetDataText(configFieldsMap.get("targetData"));
        Object deployAction = configFieldsMap.get("deployAction");
        collection.deployAction = deployAction == null ? null : Integer.valueOf(deployAction.toString());
        collection.mimeVersion = (String) configFieldsMap.get("mimeVersion");
        collection.configDetails = (List) configFieldsMap.get("configDetails");
        if (collection.configDetails != null && !collection.configDetails.isEmpty()) {
            Object configName = ((Map) collection.configDetails.get(0)).get("configName");
            collection.configId = SingleConfigUtilCore.getInstance().getConfigId(String.valueOf(configName));
        }
        return collection;
    }

    // ---- archive settings (ArchiveSettings table) ----

    /** isEnabled, daysToRetain, path of the customer's module; empty when none is stored. */
    public HashMap<String, Object> getArchiveSettings(Long customerID, Integer moduleId) {
        HashMap<String, Object> settings = new HashMap<>();
        try {
            List<Map<String, Object>> rows = HostTableUtil.query("SELECT * FROM \"ARCHIVESETTINGS\" WHERE \"CUSTOMER_ID\" = ? AND \"MODULE_ID\" = ?", customerID, moduleId);
            if (!rows.isEmpty()) {
                settings.putAll(toArchiveMap(rows.get(0)));
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Archive settings could not be read", e);
        }
        return settings;
    }

    /** Archive settings of the module for every customer that has them. */
    public HashMap<Long, HashMap<String, Object>> getArchiveSettings(Integer moduleId) {
        HashMap<Long, HashMap<String, Object>> settings = new HashMap<>();
        try {
            for (Map<String, Object> row : HostTableUtil.query("SELECT * FROM \"ARCHIVESETTINGS\" WHERE \"MODULE_ID\" = ?", moduleId)) {
                settings.put(HostTableUtil.toLong(row.get("CUSTOMER_ID")), toArchiveMap(row));
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Archive settings could not be read", e);
        }
        return settings;
    }

    private HashMap<String, Object> toArchiveMap(Map<String, Object> row) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("customerID", HostTableUtil.toLong(row.get("CUSTOMER_ID")));
        map.put("moduleId", row.get("MODULE_ID"));
        map.put("isEnabled", Boolean.TRUE.equals(row.get("IS_ENABLED")));
        map.put("daysToRetain", row.get("DAYS_TO_RETAIN") == null ? 0 : row.get("DAYS_TO_RETAIN"));
        map.put("path", row.get("ARCHIVE_PATH") == null ? "" : row.get("ARCHIVE_PATH"));
        return map;
    }

    /** Takes the keys of AuditSettingBean.fetchAsMap plus moduleId. */
    public void addupdateArchiveSetting(HashMap archiveMap) {
        try {
            Object enabled = archiveMap.get("isArchieveEnabled");
            Object days = archiveMap.get("daysToRetainArchivedFiles");
            Object path = archiveMap.get("archievePath");
            HostTableUtil.update("MERGE INTO \"ARCHIVESETTINGS\" (\"CUSTOMER_ID\", \"MODULE_ID\", \"IS_ENABLED\", \"DAYS_TO_RETAIN\", \"ARCHIVE_PATH\")"
                    + " KEY (\"CUSTOMER_ID\", \"MODULE_ID\") VALUES (?, ?, ?, ?, ?)",
                    Long.valueOf(archiveMap.get("customerID").toString()), Integer.valueOf(archiveMap.get("moduleId").toString()),
                    enabled != null && Boolean.parseBoolean(enabled.toString()),
                    days == null ? null : Integer.valueOf(days.toString()), path == null ? null : path.toString());
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Archive settings could not be stored", e);
        }
    }

    public boolean isArchiveEnabled(HashMap<Long, HashMap<String, Object>> archiveCustomerMap, Long customerID) {
        HashMap<String, Object> settings = archiveCustomerMap.get(customerID);
        return settings != null && Boolean.parseBoolean(String.valueOf(settings.get("isEnabled")));
    }

    /** The folder exists or can be made, and is writable. */
    public boolean isArchiveLocationReachable(String path) {
        if (path == null || path.trim().isEmpty()) {
            return false;
        }
        File dir = new File(path);
        return (dir.isDirectory() || dir.mkdirs()) && dir.canWrite();
    }

    // ---- devices (DCMDeviceInstance) ----

    /** Fills deviceInstanceID of each device map, adding the device instance when its path is new. */
    public List<HashMap<String, Object>> getDeviceIDFromDB(List<HashMap<String, Object>> devicesMap, Long customerID) {
        for (HashMap<String, Object> device : devicesMap) {
            try {
                Object path = device.get("deviceInstancePath");
                Object id = HostTableUtil.value("SELECT \"INSTANCE_ID\" FROM \"DCMDEVICEINSTANCE\" WHERE UPPER(\"INSTANCE_PATH\") = UPPER(?) AND \"CUSTOMER_ID\" = ?", path, customerID);
                Long deviceId = HostTableUtil.toLong(id);
                if (deviceId == null) {
                    // A device the host does not know gets no host type (TYPE_ID): DLPDevices types it.
                    deviceId = HostTableUtil.insert("INSERT INTO \"DCMDEVICEINSTANCE\" (\"INSTANCE_PATH\", \"PARENT_INSTANCE_ID\", \"DETAILS_TYPE_ID\", \"CUSTOMER_ID\") VALUES (?, ?, ?, ?)",
                            path, device.get("parentDeviceInstancePath"), device.get("supportedDeviceID"), customerID);
                }
                device.put("deviceInstanceID", deviceId);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Device instance could not be stored", e);
            }
        }
        return devicesMap;
    }

    // ---- application control apps ----

    /** The host keeps no "unknown app" product; -1 matches no PRODUCT_ID. */
    public HashMap getUnknownAppIDsFromCache() {
        HashMap unknownApps = new HashMap();
        unknownApps.put("PRODUCT_ID", -1L);
        return unknownApps;
    }

    /** Adds the app productName of vendorName (both made when absent) for the customer. */
    public void addOrUpdateRuleData(Long customerID, Long userId, JSONObject ruleData) throws Exception {
        String vendorName = ruleData.optString("vendorName", "--");
        String productName = ruleData.getString("productName");
        Long vendorId = HostTableUtil.toLong(HostTableUtil.value("SELECT \"VENDOR_ID\" FROM \"ACPVENDORDETAILS\" WHERE \"VENDOR_NAME\" = ?", vendorName));
        if (vendorId == null) {
            vendorId = HostTableUtil.insert("INSERT INTO \"ACPVENDORDETAILS\" (\"VENDOR_NAME\") VALUES (?)", vendorName);
        }
        Object existing = HostTableUtil.value("SELECT p.\"PRODUCT_ID\" FROM \"ACPPRODUCTDETAILS\" p JOIN \"ACPPRODUCTVENDORREL\" r ON r.\"PRODUCT_ID\" = p.\"PRODUCT_ID\""
                + " WHERE p.\"PRODUCT_NAME\" = ? AND r.\"VENDOR_ID\" = ? AND (p.\"CUSTOMER_ID\" = ? OR p.\"CUSTOMER_ID\" IS NULL)", productName, vendorId, customerID);
        if (existing == null) {
            Long productId = HostTableUtil.insert("INSERT INTO \"ACPPRODUCTDETAILS\" (\"PRODUCT_NAME\", \"PLATFORM_ID\", \"CUSTOMER_ID\") VALUES (?, ?, ?)", productName, 1, customerID);
            HostTableUtil.insert("INSERT INTO \"ACPPRODUCTVENDORREL\" (\"PRODUCT_ID\", \"VENDOR_ID\") VALUES (?, ?)", productId, vendorId);
            LOGGER.log(Level.INFO, "App {0} of {1} added by user {2}", new Object[]{productName, vendorName, userId});
        }
    }

    // ---- collection meta for agents (host side effect: agents read them on their next contact) ----

    public void updateCollectionMetaDataDuringCGModify(Long collectionId, Long customerID, Properties cgProperties) {
        LOGGER.log(Level.INFO, "Collection {0} of customer {1} meta updated for group change {2}", new Object[]{collectionId, customerID, cgProperties});
    }

    public void updateTargetVersion(Long collectionId, Boolean updateFolderVersion, Boolean updateMetaVersion) {
        LOGGER.log(Level.INFO, "Collection {0} target version updated", collectionId);
    }

    // ---- params ----

    private static String getSyMParam(String name) {
        try {
            Object value = HostTableUtil.value("SELECT \"PARAM_VALUE\" FROM \"SYMPARAMETER\" WHERE \"PARAM_NAME\" = ?", name);
            return value == null ? null : value.toString();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Parameter " + name + " could not be read", e);
            return null;
        }
    }

    private static void setSyMParam(String name, String value) throws Exception {
        HostTableUtil.update("MERGE INTO \"SYMPARAMETER\" (\"PARAM_NAME\", \"PARAM_VALUE\") KEY (\"PARAM_NAME\") VALUES (?, ?)", name, value);
    }

    /** null until updateIntegrationParameter ran. */
    public String getIntegrationParamsValue() {
        return getSyMParam("INTEG_MODULE_DISABLED");
    }

    public void updateIntegrationParameter() {
        try {
            setSyMParam("INTEG_MODULE_DISABLED", "true");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Integration parameter could not be stored", e);
        }
    }

    public void addOrUpdateMetaDataParam(String paramName, String paramValue) throws SyMException {
        try {
            setSyMParam("METADATA_" + paramName, paramValue);
        } catch (Exception e) {
            SyMException ex = new SyMException("Meta data param could not be stored: " + e.getMessage());
            ex.initCause(e);
            throw ex;
        }
    }

    public void registerACPDependentModules(String moduleName) {
        acpDependentModules.add(moduleName);
    }

    public void registerDCPDependentModules(String moduleName) {
        dcpDependentModules.add(moduleName);
    }

    /** Kept as the customer param USER_LOGON_TRACKING. */
    public void disableUserLogonTracking(Long customerID) {
        setLogonTracking(customerID, false);
    }

    public void enableUserLogonTracking(Long customerID) {
        setLogonTracking(customerID, true);
    }

    private void setLogonTracking(Long customerID, boolean enabled) {
        try {
            HostTableUtil.update("MERGE INTO \"CUSTOMERPARAMS\" (\"CUSTOMER_ID\", \"PARAM_NAME\", \"PARAM_VALUE\") KEY (\"CUSTOMER_ID\", \"PARAM_NAME\") VALUES (?, ?, ?)",
                    customerID, "USER_LOGON_TRACKING", String.valueOf(enabled));
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Logon tracking could not be stored", e);
        }
    }
}
