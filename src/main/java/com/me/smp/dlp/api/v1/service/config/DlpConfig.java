/*
 * Links a configuration record to a DLP policy and reads that link back. setConfigProps captures
 * the policy ID from the incoming map. getDataObject adds a CFGDataToPolicy row that joins the
 * first ConfigData row's ID to that policy ID. populateConfigDetails later queries that table by
 * the config data ID found in a CfgDataToCollection row. The map it returns uses the same policyID
 * key that setConfigProps reads.
 */
package com.me.smp.dlp.api.v1.service.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.core.Configuration;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DlpConfig implements Configuration
{
    private static Logger logger = Logger.getLogger("DataLossPreventionLogger");

    public static final String SOURCE_CLASS = "DlpConfig";

    public static final String POLICY_ID = "policyID";

    /**
     * Held per instance, but getDataObject reads it from the first element of the array it is
     * given, not from the receiver.
     */
    private Long policyID;

    @Override
    public void setConfigProps(LinkedHashMap configHash, Properties configProps) throws DCAPIException {
        // A missing or null entry becomes 0. Any value that is present must be a Long, or the cast
        // throws ClassCastException.
        this.policyID = (configHash.get(POLICY_ID) == null) ? 0 : (Long) configHash.get(POLICY_ID);
    }

    @Override
    public DataObject getDataObject(final Configuration[] configArray, final DataObject configDO) throws SyMException, DataAccessException {
        // Only the first element is used, so when several configurations are passed, only its
        // policy ID is linked.
        final DlpConfig dlpConfig = (DlpConfig) configArray[0];
        // The DO must already hold a ConfigData row, because its CONFIG_DATA_ID becomes the key of
        // the link row.
        final Row configData = configDO.getFirstRow("ConfigData");

        Object configDataID = configData.get("CONFIG_DATA_ID");
        logger.log(Level.FINEST, "Constructing config DO for configData with ID {0}", new Object[]{configDataID});
        Row cfgDataToPolicyRow = new Row("CFGDataToPolicy");
        cfgDataToPolicyRow.set("CONFIG_DATA_ID", configDataID);
        cfgDataToPolicyRow.set("POLICY_ID", dlpConfig.policyID);

        // The caller's DO is modified in place and the same object is returned, not a copy.
        configDO.addRow(cfgDataToPolicyRow);

        return configDO;
    }

    public ArrayList populateConfigDetails(final DataObject configDO) throws SyMException, DataAccessException {
        final String sourceMethod = "populateConfigDetails";

        LinkedHashMap cfgDataToPolicyHash = new LinkedHashMap();
        ArrayList configDetailsArray = new ArrayList();

        // An empty DO yields an empty list without running the query.
        if (!configDO.isEmpty()) {
            try {
                // Look up the policy mapped to this collection's config data
                final Row cfgDataToCollnRow = configDO.getRow("CfgDataToCollection");
                final Long configDataID = (Long) cfgDataToCollnRow.get("CONFIG_DATA_ID");

                final SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CFGDataToPolicy"));
                final Criteria criteria = new Criteria(new Column("CFGDataToPolicy", "CONFIG_DATA_ID"), configDataID, 0);
                selectQuery.setCriteria(criteria);
                selectQuery.addSelectColumn(new Column("CFGDataToPolicy", "*"));

                final DataObject cfgDataPolicyDO = SyMUtil.getPersistence().get(selectQuery);
                // getRow returns the first matching row, so only one mapping per config data ID is
                // reported even if more exist.
                final Row cfgDataToPolicyRow = cfgDataPolicyDO.getRow("CFGDataToPolicy");

                cfgDataToPolicyHash.put("CONFIG_DATA_ID",cfgDataToPolicyRow.get("CONFIG_DATA_ID"));
                cfgDataToPolicyHash.put(POLICY_ID,cfgDataToPolicyRow.get("POLICY_ID"));
                configDetailsArray.add(cfgDataToPolicyHash);
            } catch (DataAccessException e) {
                // A lookup failure is logged, and the list comes back empty instead of the
                // exception propagating.
                SyMLogger.warning(logger, SOURCE_CLASS, sourceMethod, "Exception : " + e);
            }
        }
        return configDetailsArray;
    }
}
