/*
 * Stores and reads named DLP parameters in three tables: DLPPARAMS for global values,
 * DLPCUSTOMERPARAMS for per-customer values and DLPUSERPARAMS for per-user values. Only global
 * values go through a shared cache map held under one cache key. A global read checks that map,
 * falls back to the database when the value is null or blank, and writes the result back. A global
 * write persists first and then updates the map, and a global delete drops the map entry before
 * the row. Customer and user values always go straight to the database, using the same pattern:
 * fetch matching rows, add or update them in memory, then commit with one persistence update.
 * Database failures are caught and logged, not thrown.
 */
package com.me.smp.dlp.core.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DlpParamUtil {

    /**
     * Single cache key under which the whole global name-to-value map is stored; every cache read
     * and write in this class uses it.
     */
    private static final String DLP_PARAMS_CACHE = "DLP_PARAMS_CACHE";

    private static final Logger LOGGER = Logger.getLogger("DataLossPreventionLogger");
    /**
     * Passed as the first argument of most log messages so each entry shows which class wrote it.
     */
    private static final String SOURCE_CLASS = DlpParamUtil.class.getName();

    /**
     * Returns a global parameter value, or null when no row exists or the database read fails.
     */
    public static String getDlpParameter(String paramKey) {

        HashMap<String, String> systemParamsHash = getDlplParametersFromCache();

        String paramValue = systemParamsHash.get(paramKey);

        // A blank value counts as a miss, so a cached "  " still gives "  ".trim().length() == 0
        // and triggers a database read.
        if (paramValue == null || paramValue.trim().length() <= 0) {
            paramValue = getDlpParameterFromDB(paramKey);

            // The database result is stored even when it is null, so a missing parameter stays
            // null in the map and is looked up again on the next call.
            systemParamsHash.put(paramKey, paramValue);
            updateDlpParamsCache(systemParamsHash);
        }

        return paramValue;
    }

    /**
     * Replaces the stored map as a whole; callers always pass the complete map, never a single
     * entry.
     */
    private static void updateDlpParamsCache(HashMap<String, String> dlpParamsHash) {
        ApiFactoryProvider.getCacheAccessAPI().putCache(DLP_PARAMS_CACHE, dlpParamsHash, 2);
    }

    /**
     * Gives an empty map when nothing is cached yet, so callers can call get and put on the result
     * without a null check.
     */
    private static HashMap<String, String> getDlplParametersFromCache() {

        HashMap<String, String> systemParamsHash = new HashMap<>();
        Object cacheObject = ApiFactoryProvider.getCacheAccessAPI().getCache(DLP_PARAMS_CACHE, 2);

        if (cacheObject != null) {
            systemParamsHash = (HashMap<String, String>) cacheObject;
        }
        return systemParamsHash;
    }

    /**
     * Used only on a cache miss; returns null both when no row matches and when the query throws,
     * so callers cannot tell the two apart.
     */
    private static String getDlpParameterFromDB(String paramKey) {

        String sourceMethod = "getDlpParameterFromDB";

        try {

            Criteria criteria = new Criteria(Column.getColumn("DLPPARAMS", "PARAM_NAME"), (Object) (paramKey), QueryConstants.EQUAL, false);

            DataObject systemParamsDO = DataAccess.get("DLPPARAMS", criteria);
            // Only the first DLPPARAMS row in the result is read.
            Row systemParamRow = systemParamsDO.getRow("DLPPARAMS");

            if (systemParamRow == null) {
                return null;
            } else {

                String paramValue = (String) systemParamRow.get("PARAM_VALUE");
                return paramValue;
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, " {0} {1} Caught exception while retrieving SyM Parameter: {2} from DB. {3}", new Object[]{SOURCE_CLASS, sourceMethod, paramKey, ex});
        }

        return null;
    }

    /**
     * Insert-or-update of a global parameter: a new row is added when the name is absent,
     * otherwise only PARAM_VALUE changes.
     */
    public static void updateDlpParameter(String paramName, String paramValue) {

        String sourceMethod = "updateDlpParameter";

        try {

            Criteria criteria = new Criteria(Column.getColumn("DLPPARAMS", "PARAM_NAME"), (Object) (paramName), QueryConstants.EQUAL, false);

            DataObject systemParamsDO = DataAccess.get("DLPPARAMS", criteria);
            Row systemParamRow = systemParamsDO.getRow("DLPPARAMS");

            if (systemParamRow == null) {
                systemParamRow = new Row("DLPPARAMS");
                systemParamRow.set("PARAM_NAME", paramName);
                systemParamRow.set("PARAM_VALUE", paramValue);

                systemParamsDO.addRow(systemParamRow);
                LOGGER.log(Level.INFO, " {0} {1} Parameter added in DB:- param name: {2} param value: {3}", new Object[]{SOURCE_CLASS, sourceMethod, paramName, paramValue});
            } else {
                systemParamRow.set("PARAM_VALUE", paramValue);
                systemParamsDO.updateRow(systemParamRow);
                LOGGER.log(Level.INFO, " {0} {1} Parameter updated in DB:- param name: {2} param value: {3}", new Object[]{SOURCE_CLASS, sourceMethod, paramName, paramValue});
            }

            // The database commit comes before the cache update, so a failed commit jumps to the
            // catch block and leaves the cache unchanged.
            SyMUtil.getPersistence().update(systemParamsDO);
            addOrUpdateDlpParamsCache(paramName, paramValue);

        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, " {0} {1} Caught exception while updating Parameter: {2}  in DB. {3}", new Object[]{SOURCE_CLASS, sourceMethod, paramName, ex});
        }
    }

    /**
     * Puts one entry into the cached map. If anything in the try block throws, the key is removed
     * instead. If the cache read itself was what threw, the new empty map is stored in place of
     * the old one.
     */
    private static void addOrUpdateDlpParamsCache(String paramKey, String paramValue) {

        HashMap<String, String> dlpParamHash = new HashMap<>();
        try {
            Object cacheObject = ApiFactoryProvider.getCacheAccessAPI().getCache(DLP_PARAMS_CACHE, 2);
            if (cacheObject != null) {
                dlpParamHash = (HashMap<String, String>) cacheObject;
            }
            dlpParamHash.put(paramKey, paramValue);
            updateDlpParamsCache(dlpParamHash);
        } catch (Exception ex) {
            dlpParamHash.remove(paramKey);
            updateDlpParamsCache(dlpParamHash);
        }
    }

    /**
     * Cache removal runs first, so even if the database delete then fails, the next
     * getDlpParameter call reads the value from the database again.
     */
    public static void deleteDlpParameter(String paramKey) {

        try {
            deleteDlpParamFromCache(paramKey);

            Criteria criteria = new Criteria(Column.getColumn("DLPPARAMS", "PARAM_NAME"), (Object) (paramKey), QueryConstants.EQUAL, false);
            // Deletes by criteria rather than by fetching a row, so a name with no matching row
            // simply deletes nothing.
            SyMUtil.getPersistence().delete(criteria);
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, " Caught exception while deleting Dlp Parameter: {0}  from DB. {1}", new Object[]{paramKey, ex});
        }
    }

    /**
     * Stores the map back even when the key was absent, and stores an empty map when nothing was
     * cached.
     */
    private static void deleteDlpParamFromCache(String paramKey) {

        HashMap<String, String> DlpParamHash = new HashMap<>();

        Object cacheObject = ApiFactoryProvider.getCacheAccessAPI().getCache(DLP_PARAMS_CACHE, 2);
        if (cacheObject != null) {
            DlpParamHash = (HashMap<String, String>) cacheObject;
        }

        DlpParamHash.remove(paramKey);
        updateDlpParamsCache(DlpParamHash);
    }

    /**
     * Wraps the single customer ID in a one-element list and reuses the list overload. That
     * overload already catches its own exceptions, so this catch block only handles failures from
     * building the list.
     */
    public static void updateDlpCustomerParam(String paramName, String paramValue, Long customerID) {

        String sourceMethod = "updateDlpCustomerParam";

        try {
            updateDlpAllCustomerParam(paramName, paramValue, new ArrayList(Collections.singleton(customerID)));
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "Caught exception while updating DLPCUSTOMERPARAMS:{0} : {1} : {2} in DB. : {3}", new Object[]{SOURCE_CLASS, sourceMethod, paramName, ex});
        }
    }

    /**
     * Writes the same value for every listed customer. One query with an IN over all IDs fetches
     * the existing rows, then each ID is matched within that result, so there is one read and one
     * commit however many customers are listed.
     */
    public static void updateDlpAllCustomerParam(String paramName, String paramValue, List<Long> customerIDs) {

        String sourceMethod = "updateDlpAllCustomerParam";

        try {

            Criteria criteria = new Criteria(Column.getColumn("DLPCUSTOMERPARAMS", "PARAM_NAME"), (Object) (paramName), QueryConstants.EQUAL, false);
            criteria = criteria.and(new Criteria(Column.getColumn("DLPCUSTOMERPARAMS", "CUSTOMER_ID"), (Object[]) (customerIDs.toArray()), QueryConstants.IN, false));

            DataObject dlpCustParamDO = DataAccess.get("DLPCUSTOMERPARAMS", criteria);
            for(Long customerID : customerIDs){
                // Filters the rows already fetched by CUSTOMER_ID. PARAM_NAME need not be checked
                // again because the query already restricted it.
                Row dlpCustParamRow = dlpCustParamDO.getRow("DLPCUSTOMERPARAMS", new Criteria(new Column("DLPCUSTOMERPARAMS", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));

                if (dlpCustParamRow == null) {
                    dlpCustParamRow = new Row("DLPCUSTOMERPARAMS");
                    dlpCustParamRow.set("PARAM_NAME", paramName);
                    dlpCustParamRow.set("PARAM_VALUE", paramValue); 
                    dlpCustParamRow.set("CUSTOMER_ID", customerID);

                    dlpCustParamDO.addRow(dlpCustParamRow);
                } else {
                    dlpCustParamRow.set("PARAM_VALUE", paramValue);

                    dlpCustParamDO.updateRow(dlpCustParamRow);
                }
                LOGGER.log(Level.INFO, " {0} {1} Parameter updated in DLPCUSTOMERPARAMS:- param name: {2} param value: {3} Customer ID: {4}", new Object[]{SOURCE_CLASS, sourceMethod, paramName, paramValue, customerID});
            }            
            // All added and changed rows are committed together here. An exception before this
            // line means nothing in the database has changed.
            SyMUtil.getPersistence().update(dlpCustParamDO);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, " {0} {1} Caught exception while updating DLPCUSTOMERPARAMS: {2}  in DB. {3}", new Object[]{SOURCE_CLASS, sourceMethod, paramName, ex});
        }
    }
    
    /**
     * Same upsert as the list overload, but each customer gets its own value from the map. A null
     * map value is written as a null PARAM_VALUE.
     */
    public static void updateDlpAllCustomerParam(String paramName, HashMap<Long,String> customerValueMap) {

        String sourceMethod = "updateDlpAllCustomerParam"; 
        
            try {

            Criteria criteria = new Criteria(Column.getColumn("DLPCUSTOMERPARAMS", "PARAM_NAME"), (Object) (paramName), QueryConstants.EQUAL, false);
            // The IN list comes from the map's keys, so the loop below visits exactly the
            // customers that were queried.
            criteria = criteria.and(new Criteria(Column.getColumn("DLPCUSTOMERPARAMS", "CUSTOMER_ID"), (Object[]) (customerValueMap.keySet().toArray()), QueryConstants.IN, false));

            DataObject dlpCustParamDO = DataAccess.get("DLPCUSTOMERPARAMS", criteria);
            for(Long customerID : customerValueMap.keySet()){
                Row dlpCustParamRow = dlpCustParamDO.getRow("DLPCUSTOMERPARAMS", new Criteria(new Column("DLPCUSTOMERPARAMS", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));

                if (dlpCustParamRow == null) {
                    dlpCustParamRow = new Row("DLPCUSTOMERPARAMS");
                    dlpCustParamRow.set("PARAM_NAME", paramName);
                    dlpCustParamRow.set("PARAM_VALUE", customerValueMap.get(customerID)); 
                    dlpCustParamRow.set("CUSTOMER_ID", customerID);

                    dlpCustParamDO.addRow(dlpCustParamRow);
                } else {
                    dlpCustParamRow.set("PARAM_VALUE", customerValueMap.get(customerID));

                    dlpCustParamDO.updateRow(dlpCustParamRow);
                }
                LOGGER.log(Level.INFO, "{0} : {1} : Parameter added in DLPCUSTOMERPARAMS:- param name:  {2} :  param value:  {3}  Customer ID: {4} ", new Object[]{SOURCE_CLASS, sourceMethod, paramName, customerValueMap.get(customerID), customerID});
            }            
            SyMUtil.getPersistence().update(dlpCustParamDO);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "{0} : {1} :Caught exception while updating DLPCUSTOMERPARAMS: {2} in DB. {3} ", new Object[]{SOURCE_CLASS, sourceMethod, paramName, ex});
        }
    }
    
     
    
    /**
     * Reads one customer's value directly from the database with no caching. Returns null when the
     * row is missing or the query fails.
     */
    public static String getDlpCustomerParamFromDB(String paramKey, Long customerID) {

         String sourceMethod = "getDlpCustomerParamFromDB";

        String paramValue = null;

        try {

            Criteria criteria = new Criteria(Column.getColumn("DLPCUSTOMERPARAMS", "PARAM_NAME"), (Object) (paramKey), QueryConstants.EQUAL, false);
            // Both conditions must match, so a value stored under another customer is never
            // returned.
            criteria = criteria.and(new Criteria(Column.getColumn("DLPCUSTOMERPARAMS", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL, false));

            DataObject dlpCustParamDO = DataAccess.get("DLPCUSTOMERPARAMS", criteria);
            Row dlpCustParamRow = dlpCustParamDO.getRow("DLPCUSTOMERPARAMS");

            if (dlpCustParamRow == null) {
                return null;
            } else {

                paramValue = (String) dlpCustParamRow.get("PARAM_VALUE");

            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, " {0} {1} Caught exception while retrieving DLPCUSTOMERPARAM: {2}  from DB. {3}", new Object[]{SOURCE_CLASS, sourceMethod, paramKey, ex});
        }
        return paramValue;
    }
    
    /**
     * Builds a per-customer result from one IN query. Customers with no row always map to null.
     * Customers that have a row are included only when includeOnlyAbsent is false. For example,
     * with IDs [1, 2] and a row only for 1 holding "x", false gives {1="x", 2=null} and true gives
     * {2=null}. Use containsKey to tell an absent row from a missing key.
     */
    public static HashMap<Long, String> getDlpAllCustomerParamFromDB(String paramKey, List<Long> customerIds, boolean includeOnlyAbsent) {
        String sourceMethod = "getDlpAllCustomerParamFromDB";
        HashMap<Long, String> paramMap = new HashMap();
        try {
            Criteria criteria = new Criteria(Column.getColumn("DLPCUSTOMERPARAMS", "PARAM_NAME"), (Object) (paramKey), QueryConstants.EQUAL, false);
            criteria = criteria.and(new Criteria(Column.getColumn("DLPCUSTOMERPARAMS", "CUSTOMER_ID"), (Object[]) (customerIds.toArray()), QueryConstants.IN, false));
            DataObject dlpCustParamDO = DataAccess.get("DLPCUSTOMERPARAMS", criteria);
            for(Long customerId : customerIds) {
                Row dlpCustParamRow = dlpCustParamDO.getRow("DLPCUSTOMERPARAMS", new Criteria(new Column("DLPCUSTOMERPARAMS", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
                // A stored null PARAM_VALUE also maps to null when includeOnlyAbsent is false,
                // just like a missing row.
                if(dlpCustParamRow != null) {
                    if(!includeOnlyAbsent) {
                        paramMap.put(customerId, (String) dlpCustParamRow.get("PARAM_VALUE"));
                    }
                } else {
                    paramMap.put(customerId, null);
                }
            }

        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "{0} : {1} : Caught exception while retrieving DLPCUSTOMERPARAM: {2} from DB. {3}", new Object[]{SOURCE_CLASS, sourceMethod, paramKey, ex});
        }

        // On an exception the map holds whatever entries were added before the failure, possibly
        // none.
        return paramMap;

    }
    
    /**
     * Insert-or-update of one user's parameter, matched on both name and USER_ID. User values are
     * never cached, so later reads see the change straight from the database.
     */
    public static void updateDlpUserParam(String paramName, String paramValue, Long userID) {

        String sourceMethod = "updateDlpUserParam";

        try {

            Criteria criteria = new Criteria(Column.getColumn("DLPUSERPARAMS", "PARAM_NAME"), (Object) (paramName), QueryConstants.EQUAL, false);
            criteria = criteria.and(new Criteria(Column.getColumn("DLPUSERPARAMS", "USER_ID"), (Object) userID, QueryConstants.EQUAL, false));


            DataObject dlpUserParamDO = DataAccess.get("DLPUSERPARAMS", criteria);
            Row dlpUserParamRow = dlpUserParamDO.getRow("DLPUSERPARAMS");

            if (dlpUserParamRow == null) {
                dlpUserParamRow = new Row("DLPUSERPARAMS");
                dlpUserParamRow.set("PARAM_NAME", paramName);
                dlpUserParamRow.set("PARAM_VALUE", paramValue);
                dlpUserParamRow.set("USER_ID", userID);
                
                dlpUserParamDO.addRow(dlpUserParamRow);
                LOGGER.log(Level.INFO, " {0} {1} Parameter added in DLPUSERPARAMS:- param name: {2} param value: {3} User ID: {4}", new Object[]{SOURCE_CLASS, sourceMethod, paramName, paramValue, userID});
            } else {
                dlpUserParamRow.set("PARAM_VALUE", paramValue);
                dlpUserParamDO.updateRow(dlpUserParamRow);
                LOGGER.log(Level.INFO, " {0} {1} Parameter updated in DLPUSERPARAMS:- param name: {2} param value: {3} User ID: {4}", new Object[]{SOURCE_CLASS, sourceMethod, paramName, paramValue, userID});
            }

            // Commits either the new row or the changed PARAM_VALUE. If the commit throws, the log
            // at INFO above has already been written even though nothing was saved.
            SyMUtil.getPersistence().update(dlpUserParamDO);

        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, " {0} {1} Caught exception while updating DLPUSERPARAMS: {2}  in DB. {3}", new Object[]{SOURCE_CLASS, sourceMethod, paramName, ex});
        }
    }

    /**
     * Reads one user's value directly from the database. Returns null when the row is missing or
     * the query fails.
     */
    public static String getDlpUserParamFromDB(String paramKey, Long userID) {

        String sourceMethod = "getDlpUserParamFromDB";

        String paramValue = null;

        try {

            Criteria criteria = new Criteria(Column.getColumn("DLPUSERPARAMS", "PARAM_NAME"), (Object) (paramKey), QueryConstants.EQUAL, false);
            criteria = criteria.and(new Criteria(Column.getColumn("DLPUSERPARAMS", "USER_ID"), (Object) (userID), QueryConstants.EQUAL, false));

            DataObject dlpUserParamDO = DataAccess.get("DLPUSERPARAMS", criteria);
            // Only the first DLPUSERPARAMS row matching both name and user is read.
            Row dlpUserParamRow = dlpUserParamDO.getRow("DLPUSERPARAMS");

            if (dlpUserParamRow == null) {
                return null;
            } else {

                paramValue = (String) dlpUserParamRow.get("PARAM_VALUE");

            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, " {0} {1} Caught exception while retrieving DLPUSERPARAMS: {2}  from DB. {3}", new Object[]{SOURCE_CLASS, sourceMethod, paramKey, ex});
        }
        return paramValue;
    }
}
