/*
 * Lookups go cache first. getUESParameter reads a map held by the framework cache and falls back
 * to the UESParams table, storing any value it finds back into that map. addOrUpdateUESParameter
 * writes the table row and then the map. Every parameter lives in one cache entry named
 * UES_PARAMS_CACHE, so each change fetches the whole map and stores it again.
 */
package com.me.smp.common.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Key/value parameters of the security products (table UESParams), cached in memory.
 */
public class UESParamUtil {

    private static final String UES_PARAMS_CACHE = "UES_PARAMS_CACHE";
    private static final Logger LOGGER = Logger.getLogger(UESParamUtil.class.getName());

    private UESParamUtil() {
    }

    /**
     * The cached value, else the stored one; null when the key is absent.
     */
    public static String getUESParameter(String paramName) {
        HashMap<String, String> cache = getCache();
        String value = cache.get(paramName);
        // Only a found value is cached. An absent key goes to the database again on every call.
        if (value == null) {
            value = getUESParameterFromDB(paramName);
            if (value != null) {
                cache.put(paramName, value);
                // The map is put back after the change. This is what stores it when getCache
                // returned a fresh empty map.
                putCache(cache);
            }
        }
        return value;
    }

    /**
     * The stored value, bypassing the cache; null when the key is absent or the read fails.
     */
    public static String getUESParameterFromDB(String paramName) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("UESParams", "PARAM_NAME"), paramName, QueryConstants.EQUAL);
            DataObject dataObject = DataAccess.get("UESParams", criteria);
            Row row = dataObject.getRow("UESParams");
            // A null row means no stored parameter has this name.
            return row == null ? null : (String) row.get("PARAM_VALUE");
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Could not read UES parameter " + paramName, ex);
            return null;
        }
    }

    public static void addOrUpdateUESParameter(String paramName, String paramValue) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("UESParams", "PARAM_NAME"), paramName, QueryConstants.EQUAL);
            DataObject dataObject = DataAccess.get("UESParams", criteria);
            Row row = dataObject.getRow("UESParams");
            // With no existing row, a new one is added; otherwise the value is changed in place.
            // The single update call below persists either case.
            if (row == null) {
                row = new Row("UESParams");
                row.set("PARAM_NAME", paramName);
                row.set("PARAM_VALUE", paramValue);
                dataObject.addRow(row);
            } else {
                row.set("PARAM_VALUE", paramValue);
                dataObject.updateRow(row);
            }
            SyMUtil.getPersistence().update(dataObject);
            // The cache changes only after the database update succeeds. If the update throws, the
            // error is logged and the cache keeps its old value.
            HashMap<String, String> cache = getCache();
            cache.put(paramName, paramValue);
            putCache(cache);
            LOGGER.log(Level.INFO, "UES parameter {0} set to {1}", new Object[]{paramName, paramValue});
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Could not store UES parameter " + paramName, ex);
        }
    }

    private static HashMap<String, String> getCache() {
        Object cached = ApiFactoryProvider.getCacheAccessAPI().getCache(UES_PARAMS_CACHE, 2);
        // When nothing is cached yet, an empty map is returned. It becomes the cached map only
        // once putCache stores it.
        return cached != null ? (HashMap<String, String>) cached : new HashMap<String, String>();
    }

    private static void putCache(HashMap<String, String> cache) {
        ApiFactoryProvider.getCacheAccessAPI().putCache(UES_PARAMS_CACHE, cache, 2);
    }
}
