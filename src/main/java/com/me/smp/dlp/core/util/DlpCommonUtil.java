/*
 * Shared helpers for the data loss prevention module: generic select and delete by one column
 * through the framework persistence layer, builders for join queries linking DLP policies to
 * custom-group filters, corporate boundaries, data groups and a customer's managed resources, and
 * converters from JSON to Properties and from epoch-millisecond columns to date text. The query
 * builders share a single join chain, which the more specific builders extend. The methods keep no
 * state between calls apart from the lazily created shared instance.
 */
package com.me.smp.dlp.core.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class DlpCommonUtil {
	private static DlpCommonUtil dlpCommonUtil;
	private static final Logger LOGGER = Logger.getLogger("DataLossPreventionLogger");
	private static final String SOURCE_CLASS = DlpCommonUtil.class.getName();

	/**
	 * Creates the shared instance on first call and returns that same object on every later call.
	 */
	public static DlpCommonUtil getInstance() {
		if (DlpCommonUtil.dlpCommonUtil == null) {
			DlpCommonUtil.dlpCommonUtil = new DlpCommonUtil();
		}
		return DlpCommonUtil.dlpCommonUtil;
	}

	/**
	 * Selects every column of the table; when criteriaColumn is null the criteria is skipped and
	 * the whole table is returned.
	 */
	public DataObject getRecord(final String tableName, final String criteriaColumn, final Object criteriaValue) throws DataAccessException {
		final SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));
		selectQuery.addSelectColumn(Column.getColumn(tableName, "*"));
		if (criteriaColumn != null) {
			selectQuery.setCriteria(new Criteria(Column.getColumn(tableName, criteriaColumn), criteriaValue, 0));
		}
		final DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
		return dataObject;
	}

	public DataObject getRecordINCriteria(final String tableName, final String criteriaColumn, final Object[] criteriaValue) throws DataAccessException {
		final SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));
		selectQuery.addSelectColumn(Column.getColumn(tableName, "*"));
		// Both a null column and an empty value array skip the criteria, so the whole table is
		// read rather than nothing.
		if (criteriaColumn != null && criteriaValue.length > 0) {
			selectQuery.setCriteria(new Criteria(Column.getColumn(tableName, criteriaColumn), criteriaValue, 8));
		}
		final DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
		return dataObject;
	}

	/**
	 * Unlike getRecord, the criteria is always built from the column, so there is no whole-table
	 * form of this delete.
	 */
	public void deleteRecord(final String tableName, final String criteriaColumn, final Object criteriaValue) throws DataAccessException {
		final DeleteQuery deleteQuery = new DeleteQueryImpl(tableName);
		deleteQuery.setCriteria(new Criteria(Column.getColumn(tableName, criteriaColumn), criteriaValue, 0));
		SyMUtil.getPersistence().delete(deleteQuery);
	}

	public void deleteRecordINCriteria(final String tableName, final String criteriaColumn, final Object[] criteriaValue) throws DataAccessException {
		final DeleteQuery deleteQuery = new DeleteQueryImpl(tableName);
		deleteQuery.setCriteria(new Criteria(Column.getColumn(tableName, criteriaColumn), criteriaValue, 8));
		SyMUtil.getPersistence().delete(deleteQuery);
	}

	/**
	 * Closes the DataSet and Connection that the caller stored in the map under their class names.
	 * The DataSet is closed before the Connection. Any failure, including a null map or a value of
	 * the wrong type, is logged with the caller's method name rather than thrown.
	 */
	public void safelyClosingConnection(final HashMap<String, Object> dataSetMap, final String sourceMethod) {
		Connection conn = null;
		DataSet dataSet = null;
		try {
			dataSet = (DataSet) dataSetMap.get(DataSet.class.getName());
			conn = (Connection) dataSetMap.get(Connection.class.getName());
		} catch (final Exception e) {
			DlpCommonUtil.LOGGER.log(Level.SEVERE, " {0} {1} Issue while closing connection :: {2}", new Object[] { DlpCommonUtil.SOURCE_CLASS, sourceMethod, e });
		} finally {
			try {
				if (dataSet != null) {
					dataSet.close();
				}
				if (conn != null) {
					conn.close();
				}
			} catch (final Exception ex) {
				DlpCommonUtil.LOGGER.log(Level.SEVERE, " {0} {1} Exception in closing connection :: {2}", new Object[] { DlpCommonUtil.SOURCE_CLASS, sourceMethod, ex });
			}
		}
	}

	/**
	 * Builds a fresh query on each call, so callers can add their own joins, columns and criteria
	 * without affecting each other. The chain goes DLP policy, generic policy, config data,
	 * collection, filter and custom group relation. No select columns or criteria are set here.
	 */
	public SelectQuery getDlpPolicyToCGFilterQuery() {
		final SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DLPPolicyDetails"));
		selectQuery.addJoin(new Join("DLPPolicyDetails", "Policy", new String[] { "DLP_POLICY_ID" }, new String[] { "POLICY_ID" }, 2));
		selectQuery.addJoin(new Join("Policy", "CFGDataToPolicy", new String[] { "POLICY_ID" }, new String[] { "POLICY_ID" }, 2));
		selectQuery.addJoin(new Join("CFGDataToPolicy", "CfgDataToCollection", new String[] { "CONFIG_DATA_ID" }, new String[] { "CONFIG_DATA_ID" }, 2));
		selectQuery.addJoin(new Join("CfgDataToCollection", "FilterToCollection", new String[] { "COLLECTION_ID" }, new String[] { "COLLECTION_ID" }, 2));
		selectQuery.addJoin(new Join("FilterToCollection", "Filter", new String[] { "FILTER_ID" }, new String[] { "FILTER_ID" }, 2));
		selectQuery.addJoin(new Join("Filter", "FilterToCustomGroupRel", new String[] { "FILTER_ID" }, new String[] { "FILTER_ID" }, 2));
		return selectQuery;
	}

	/**
	 * Extends the base chain with the policy's corporate boundary, joined on BOUNDARY_ID.
	 */
	public SelectQuery getCorpBoundToCGFilterQuery() {
		final SelectQuery selectQuery = this.getDlpPolicyToCGFilterQuery();
		selectQuery.addJoin(new Join("DLPPolicyDetails", "CorporateBoundary", new String[] { "BOUNDARY_ID" }, new String[] { "BOUNDARY_ID" }, 2));
		return selectQuery;
	}

	/**
	 * Extends the base chain through the policy-to-classification table to each data group of the
	 * policy.
	 */
	public SelectQuery getDataGroupToCGFilterQuery() {
		final SelectQuery selectQuery = this.getDlpPolicyToCGFilterQuery();
		selectQuery.addJoin(new Join("DLPPolicyDetails", "DLPPolicyToClassificationRel", new String[] { "DLP_POLICY_ID" }, new String[] { "DLP_POLICY_ID" }, 2));
		selectQuery.addJoin(new Join("DLPPolicyToClassificationRel", "DataGroup", new String[] { "DATAGROUP_ID" }, new String[] { "DATAGROUP_ID" }, 2));
		return selectQuery;
	}

	/**
	 * Copies each JSON key into Properties. The four resource and domain keys have their JSON text
	 * parsed into String[], so ["a","b"] becomes {"a","b"}. Other values are stored as the
	 * JSONObject returns them. Any failure makes the whole result null, not a partial map.
	 */
	public Properties jsonToProp(final JSONObject jsonObject) {
		Properties properties = new Properties();
		final List<String> stringArrayTypeKeys = new ArrayList<String>(Arrays.asList("newlyAddedResources", "removedResources", "newlyAddedDomains", "removedDomains"));
		try {
			final Iterator iterator = jsonObject.keys();
			while (iterator.hasNext()) {
				final String key = iterator.next().toString();
				if (stringArrayTypeKeys.contains(key)) {
					properties.put(key, new ObjectMapper().readValue(jsonObject.get(key).toString(), String[].class));
				} else {
					properties.put(key, jsonObject.get(key));
				}
			}
		} catch (final Exception ex) {
			DlpCommonUtil.LOGGER.log(Level.WARNING,"Class: DlpCommonUtil, Method: jsonToProp : Exception", ex);
			properties = null;
		}
		return properties;
	}

	/**
	 * Replaces the Long in the named column of every row of the table with Date.toString() text in
	 * the JVM's default time zone. For example, 86400000 becomes the text for one day after the
	 * epoch, while 0 is left as the number 0. On an exception the error is logged and the
	 * DataObject is returned with whatever rows were already converted.
	 */
	public DataObject changeLongToDate(final DataObject dataObject, final String tableName, final String convcolumnName) {
		final String methodName = "changeLongToDate";
		try {
			final Iterator<?> rowIterator = dataObject.getRows(tableName);
			while (rowIterator.hasNext()) {
				final Row row = (Row) rowIterator.next();
				final List columnNames = row.getColumns();
				for (Iterator<String> columnIterator = columnNames.iterator(); columnIterator.hasNext();) {
					final String columnName = columnIterator.next();
					if (columnName.equals(convcolumnName)) {
						final Long columnContent = (Long) row.get(columnName);
						final String dloadTime = new Date(columnContent).toString();
						if (columnContent != 0) {
							row.set(columnName, dloadTime);
						}
					}
				}
			}
		} catch (final Exception e) {
			DlpCommonUtil.LOGGER.log(Level.SEVERE, " {0} {1} Exception while getting the variables for tableName {2} convcolumnName {3} {4}", new Object[] { DlpCommonUtil.SOURCE_CLASS, methodName, tableName, convcolumnName, e });
		}
		return dataObject;
	}

	/**
	 * Starts from security-managed resources. The managed-status filter sits inside the join
	 * condition, so only computers with that status join.
	 */
	public SelectQuery getCustomerResourceSQ(final Long customerId) {
		final SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SecurityManagedResource"));
		Criteria joinCriteria;
		Criteria managedStatusCriteria;
		joinCriteria = new Criteria(Column.getColumn("SecurityManagedResource", "RESOURCE_ID"), Column.getColumn("ManagedComputer", "RESOURCE_ID"), 0);
		managedStatusCriteria = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), 61, 0);
		joinCriteria = joinCriteria.and(managedStatusCriteria);
		selectQuery.addJoin(new Join("SecurityManagedResource", "ManagedComputer", joinCriteria, 2));

		joinCriteria = new Criteria(Column.getColumn("SecurityManagedResource", "RESOURCE_ID"), Column.getColumn("Resource", "RESOURCE_ID"), 0);
		// A null customerId adds no customer filter, so resources of all customers are returned.
		if (customerId != null) {
			joinCriteria = joinCriteria.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, 0));
		}
		selectQuery.addJoin(new Join("SecurityManagedResource", "Resource", joinCriteria, 2));
		return selectQuery;
	}

}
