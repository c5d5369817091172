// Stand-in of the host server framework: base config handler that stores a collection (Collection, ConfigData, filters, target groups) and records its deployment.
package com.adventnet.sym.server.config;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.util.HostTableUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.api.v1.model.ConfigCollection;
import com.me.dc.configuration.core.Configuration;
import com.me.dc.configuration.core.SingleConfigUtilCore;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Collection props keys: collectionName, CONFIG_TYPE, configId, targetType, applyType, platFormID,
 * deployAction, customerId, loginId, action, configDetails (List of {configName, details}),
 * selectedCGList (List of Long), collectionId (after persist), collectionDO (after persist: the
 * Collection and CollnToCustomerRel rows).
 * Agents can't be reached: each deployment is logged and kept in getDeployRequests().
 */
public class ConfigHandlerCore {

    private static final Logger LOGGER = Logger.getLogger(ConfigHandlerCore.class.getName());
    private static final List<Properties> DEPLOY_REQUESTS = Collections.synchronizedList(new ArrayList<>());

    /** Deployments asked of the agents so far: collectionId, configId, deployAction, resourceIds. */
    public static List<Properties> getDeployRequests() {
        return new ArrayList<>(DEPLOY_REQUESTS);
    }

    public static void clearDeployRequests() {
        DEPLOY_REQUESTS.clear();
    }

    protected static SyMException symException(String message, Exception cause) {
        SyMException ex = new SyMException(message);
        ex.initCause(cause);
        return ex;
    }

    public Properties constructSingleConfigProps(ConfigCollection collnObject, String action, Long loginId) throws DCAPIException {
        if (collnObject.configId == null || SingleConfigUtilCore.getInstance().getConfigurationClass(collnObject.configId) == null) {
            throw new DCAPIException(DCAPIErrorCodes.CONFIG_INVALID_INPUT_DATA, "dc.config.errormsg.input_missing", new String[0]);
        }
        Properties props = new Properties();
        putIfSet(props, "collectionName", collnObject.label);
        putIfSet(props, "CONFIG_TYPE", collnObject.configType);
        putIfSet(props, "configId", collnObject.configId);
        // Collection.TARGET_TYPE is the kind of configuration (1 computer, 2 user); the request's targetType
        // names the kind of target list (custom groups), which persistTargets reads from targetData.
        props.put("targetType", "Computer".equalsIgnoreCase(collnObject.configType) ? 1 : 2);
        props.put("applyType", 2);
        putIfSet(props, "platFormID", collnObject.platform);
        putIfSet(props, "deployAction", collnObject.deployAction);
        putIfSet(props, "mimeVersion", collnObject.mimeVersion);
        putIfSet(props, "customerId", collnObject.customerId);
        putIfSet(props, "loginId", loginId);
        putIfSet(props, "action", action);
        putIfSet(props, "collectionId", collnObject.collectionId);
        putIfSet(props, "isUserDefTemplate", collnObject.isUserDefTemplate);
        putIfSet(props, "configDetails", collnObject.configDetails);
        return props;
    }

    private static void putIfSet(Properties props, String key, Object value) {
        if (value != null) {
            props.put(key, value);
        }
    }

    public Properties persistCollection(Properties collectionProps) throws SyMException {
        try {
            Long customerId = (Long) collectionProps.get("customerId");
            Long collectionId = HostTableUtil.insert("INSERT INTO \"COLLECTION\" (\"COLLECTION_NAME\", \"PLATFORM_ID\", \"TARGET_TYPE\", \"APPLY_TYPE\") VALUES (?, ?, ?, ?)",
                    collectionProps.get("collectionName"), collectionProps.get("platFormID"), collectionProps.get("targetType"), collectionProps.get("applyType"));
            HostTableUtil.update("INSERT INTO \"COLLNTOCUSTOMERREL\" (\"COLLECTION_ID\", \"CUSTOMER_ID\") VALUES (?, ?)", collectionId, customerId);
            collectionProps.put("collectionId", collectionId);
            persistTargets(collectionId, collectionProps);
            persistConfigData(collectionId, collectionProps);
            collectionProps.put("collectionDO", getCollectionDO(collectionId));
            LOGGER.log(Level.INFO, "Collection {0} stored for customer {1}", new Object[]{collectionId, customerId});
            return collectionProps;
        } catch (SyMException e) {
            throw e;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Collection could not be stored", e);
            throw symException("Collection could not be stored: " + e.getMessage(), e);
        }
    }

    public Properties persistModifiedCollection(Properties collectionProps) throws SyMException {
        try {
            Long collectionId = (Long) collectionProps.get("collectionId");
            HostTableUtil.update("UPDATE \"COLLECTION\" SET \"COLLECTION_NAME\" = ?, \"PLATFORM_ID\" = ?, \"TARGET_TYPE\" = ?, \"APPLY_TYPE\" = ? WHERE \"COLLECTION_ID\" = ?",
                    collectionProps.get("collectionName"), collectionProps.get("platFormID"), collectionProps.get("targetType"), collectionProps.get("applyType"), collectionId);
            deleteTargets(collectionId);
            deleteConfigData(collectionId);
            persistTargets(collectionId, collectionProps);
            persistConfigData(collectionId, collectionProps);
            collectionProps.put("collectionDO", getCollectionDO(collectionId));
            return collectionProps;
        } catch (SyMException e) {
            throw e;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Collection could not be modified", e);
            throw symException("Collection could not be modified: " + e.getMessage(), e);
        }
    }

    /** Agents are asked to apply the collection: the request is logged and recorded. */
    public Properties deployCollection(Properties props) throws SyMException {
        Long collectionId = (Long) props.get("collectionId");
        List<Long> resourceIds = new ArrayList<>();
        try {
            for (Map<String, Object> row : HostTableUtil.query("SELECT DISTINCT m.\"MEMBER_RESOURCE_ID\" FROM \"FILTERTOCOLLECTION\" fc"
                    + " JOIN \"FILTERTOCUSTOMGROUPREL\" fg ON fg.\"FILTER_ID\" = fc.\"FILTER_ID\""
                    + " JOIN \"CUSTOMGROUPMEMBERREL\" m ON m.\"GROUP_RESOURCE_ID\" = fg.\"GROUP_RESOURCE_ID\" WHERE fc.\"COLLECTION_ID\" = ?", collectionId)) {
                resourceIds.add(HostTableUtil.toLong(row.get("MEMBER_RESOURCE_ID")));
            }
        } catch (Exception e) {
            throw symException("Collection could not be deployed: " + e.getMessage(), e);
        }
        Properties request = new Properties();
        request.put("collectionId", collectionId);
        putIfSet(request, "configId", props.get("configId"));
        putIfSet(request, "deployAction", props.get("deployAction"));
        request.put("resourceIds", resourceIds);
        DEPLOY_REQUESTS.add(request);
        LOGGER.log(Level.INFO, "Deploy request for collection {0} to resources {1}", new Object[]{collectionId, resourceIds});
        return props;
    }

    public Properties deleteCollection(Long collectionId) throws SyMException {
        try {
            Integer configId = CollectionUtilCore.getConfigIdForCollectionId(collectionId);
            deleteTargets(collectionId);
            deleteConfigData(collectionId);
            HostTableUtil.update("DELETE FROM \"COLLNTOCUSTOMERREL\" WHERE \"COLLECTION_ID\" = ?", collectionId);
            HostTableUtil.update("DELETE FROM \"COLLECTION\" WHERE \"COLLECTION_ID\" = ?", collectionId);
            Properties props = new Properties();
            props.put("collectionId", collectionId);
            putIfSet(props, "configId", configId);
            LOGGER.log(Level.INFO, "Collection {0} deleted", collectionId);
            return props;
        } catch (Exception e) {
            throw symException("Collection could not be deleted: " + e.getMessage(), e);
        }
    }

    public void deleteCollectionMetaDataFolders(List collnFolders) {
        for (Object folder : collnFolders) {
            File dir = new File(String.valueOf(folder));
            if (!dir.exists()) {
                continue;
            }
            try (Stream<java.nio.file.Path> paths = java.nio.file.Files.walk(dir.toPath())) {
                paths.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Folder " + dir + " could not be deleted", e);
            }
        }
    }

    /** The stand-in keeps no collection versions; agents pick the files up on their next request. */
    public void updateVersionsAndGenerateXml(ArrayList<Long> collnIDList) {
        LOGGER.log(Level.INFO, "Collections updated: {0}", collnIDList);
    }

    private void persistTargets(Long collectionId, Properties props) throws Exception {
        List<Long> cgList = new ArrayList<>();
        Object selected = props.get("selectedCGList");
        if (selected instanceof List) {
            for (Object cg : (List) selected) {
                cgList.add(Long.valueOf(cg.toString()));
            }
        }
        if (cgList.isEmpty()) {
            return;
        }
        Long filterId = HostTableUtil.insert("INSERT INTO \"FILTER\" DEFAULT VALUES");
        HostTableUtil.update("INSERT INTO \"FILTERTOCOLLECTION\" (\"FILTER_ID\", \"COLLECTION_ID\") VALUES (?, ?)", filterId, collectionId);
        for (Long cgId : cgList) {
            HostTableUtil.update("INSERT INTO \"FILTERTOCUSTOMGROUPREL\" (\"FILTER_ID\", \"GROUP_RESOURCE_ID\") VALUES (?, ?)", filterId, cgId);
        }
    }

    private void deleteTargets(Long collectionId) throws Exception {
        List<Map<String, Object>> filters = HostTableUtil.query("SELECT \"FILTER_ID\" FROM \"FILTERTOCOLLECTION\" WHERE \"COLLECTION_ID\" = ?", collectionId);
        HostTableUtil.update("DELETE FROM \"FILTERTOCOLLECTION\" WHERE \"COLLECTION_ID\" = ?", collectionId);
        for (Map<String, Object> filter : filters) {
            HostTableUtil.update("DELETE FROM \"FILTERTOCUSTOMGROUPREL\" WHERE \"FILTER_ID\" = ?", filter.get("FILTER_ID"));
            HostTableUtil.update("DELETE FROM \"FILTER\" WHERE \"FILTER_ID\" = ?", filter.get("FILTER_ID"));
        }
    }

    /** One ConfigData row per details entry; the type's Configuration adds its own rows to it. */
    private void persistConfigData(Long collectionId, Properties props) throws Exception {
        Object configDetails = props.get("configDetails");
        if (!(configDetails instanceof List)) {
            return;
        }
        for (Object configDetail : (List) configDetails) {
            Map detailMap = (Map) configDetail;
            Integer configId = SingleConfigUtilCore.getInstance().getConfigId(String.valueOf(detailMap.get("configName")));
            if (configId == null) {
                configId = (Integer) props.get("configId");
            }
            Class<? extends Configuration> configClass = SingleConfigUtilCore.getInstance().getConfigurationClass(configId);
            List details = detailMap.get("details") instanceof List ? (List) detailMap.get("details") : new ArrayList();
            for (Object detail : details) {
                DataObject configDO = SyMUtil.getPersistence().constructDataObject();
                Row configDataRow = new Row("ConfigData");
                configDataRow.set("CONFIG_ID", configId);
                configDO.addRow(configDataRow);
                configDO = SyMUtil.getPersistence().add(configDO);
                Object configDataId = configDO.getFirstValue("ConfigData", "CONFIG_DATA_ID");
                HostTableUtil.update("INSERT INTO \"CFGDATATOCOLLECTION\" (\"CONFIG_DATA_ID\", \"COLLECTION_ID\") VALUES (?, ?)", configDataId, collectionId);
                if (configClass != null) {
                    Configuration configuration = configClass.getDeclaredConstructor().newInstance();
                    LinkedHashMap configHash = detail instanceof LinkedHashMap ? (LinkedHashMap) detail : new LinkedHashMap((Map) detail);
                    configuration.setConfigProps(configHash, props);
                    configDO = configuration.getDataObject(new Configuration[]{configuration}, configDO);
                    SyMUtil.getPersistence().update(configDO);
                }
            }
        }
    }

    private void deleteConfigData(Long collectionId) throws Exception {
        List<Map<String, Object>> configData = HostTableUtil.query("SELECT \"CONFIG_DATA_ID\" FROM \"CFGDATATOCOLLECTION\" WHERE \"COLLECTION_ID\" = ?", collectionId);
        HostTableUtil.update("DELETE FROM \"CFGDATATOCOLLECTION\" WHERE \"COLLECTION_ID\" = ?", collectionId);
        for (Map<String, Object> row : configData) {
            HostTableUtil.update("DELETE FROM \"CFGDATATOPOLICY\" WHERE \"CONFIG_DATA_ID\" = ?", row.get("CONFIG_DATA_ID"));
            HostTableUtil.update("DELETE FROM \"CONFIGDATA\" WHERE \"CONFIG_DATA_ID\" = ?", row.get("CONFIG_DATA_ID"));
        }
    }

    /** The Collection and CollnToCustomerRel rows of the collection, as the file handlers read them. */
    protected DataObject getCollectionDO(Long collectionId) throws Exception {
        DataObject collectionDO = SyMUtil.getPersistence().constructDataObject();
        for (Map<String, Object> row : HostTableUtil.query("SELECT * FROM \"COLLECTION\" WHERE \"COLLECTION_ID\" = ?", collectionId)) {
            collectionDO.addRow(toRow("Collection", row));
        }
        for (Map<String, Object> row : HostTableUtil.query("SELECT * FROM \"COLLNTOCUSTOMERREL\" WHERE \"COLLECTION_ID\" = ?", collectionId)) {
            collectionDO.addRow(toRow("CollnToCustomerRel", row));
        }
        return collectionDO;
    }

    private static Row toRow(String tableName, Map<String, Object> values) {
        Row row = new Row(tableName);
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            row.set(entry.getKey(), entry.getValue());
        }
        return row;
    }

    /** {"cgList":[...]} text of a target map such as the one createMapFields builds. */
    public static String targetDataText(Object targetData) {
        if (targetData == null) {
            return null;
        }
        if (targetData instanceof Map) {
            JSONObject json = new JSONObject();
            for (Object key : ((Map) targetData).keySet()) {
                Object value = ((Map) targetData).get(key);
                json.put(String.valueOf(key), value instanceof List ? new JSONArray((List) value) : value);
            }
            return json.toString();
        }
        return targetData.toString();
    }
}
