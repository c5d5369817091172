/*
 * Reads and writes the records that make up a corporate boundary for data loss prevention: the
 * CorporateBoundary row and the printers, email domains, web domains, browsers, apps and devices
 * tied to it. Those items are tied either through per-boundary relation tables or through
 * per-resource policy relation tables. Read methods build a query on one item table, optionally
 * join the boundary or resource relation, filter by customer, and run it through the shared
 * persistence handle; getDevices instead returns the query unexecuted. Writes depend on each
 * other's output: addUpdateBoundary yields the boundary ID, addDLPWebDomain, addDLPEmailDomain and
 * addDLPNetworkPrinter yield item IDs while reusing stored rows, and the add...Rel methods take
 * both to write link rows. The two getCGAssociated methods flatten what a policy's boundaries
 * cover into one list of strings.
 */
package com.me.smp.dlp.core.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.dc.server.factory.DCMApiFactoryProvider;
import com.me.dc.server.factory.DLPApiFactoryProvider;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.eventlog.EventConstant;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.smp.dlp.core.constants.DlpConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Keeps no per-call state; every method builds its query or rows from its arguments alone, so the
 * single instance can be shared by all callers.
 */
public class CorpBoundaryUtil {

    /**
     * Class-name prefix used in log messages and in the exception text of addCustomWindowsApps.
     */
    private static final String SOURCE_CLASS = CorpBoundaryUtil.class.getName();
    /**
     * Lazily created instance handed out by getInstance.
     */
    private static CorpBoundaryUtil corpBoundaryUtil;
    /**
     * Logger looked up by a shared name rather than by this class, so its output goes wherever
     * that named logger is configured.
     */
    private static Logger logger = Logger.getLogger("DataLossPreventionLogger");

    /**
     * Creates the instance on the first call and returns that same object on each later call.
     */
    public static CorpBoundaryUtil getInstance() {
        if (corpBoundaryUtil == null) {
            corpBoundaryUtil = new CorpBoundaryUtil();
        }
        return corpBoundaryUtil;
    }

    /**
     * Appends the resource ID to a fixed prefix, so resource 42 gives Default_DlpCorpBoundary_42;
     * a null ID ends the name with the text null, by Java string concatenation.
     */
    public String getDefaultBoundaryName(Long resourceID) {
        return "Default_DlpCorpBoundary_" + resourceID;
    }

    /**
     * Boundary scope wins over resource scope: with boundaryID 3 and resourceID 7 only the
     * PrinterToBoundaryRel join is added, and resourceID counts only when boundaryID is null or
     * not positive. When all three IDs are null or not positive, no join and no criteria are added
     * and every printer row is returned.
     */
    public DataObject getDLPNetworkPrinter(Long customerID, Long boundaryID, Long resourceID) throws DataAccessException {
        Criteria criteria = null;
        SelectQuery selectQuery = new SelectQueryImpl( Table.getTable("DLPNetworkPrinters"));
        selectQuery.addSelectColumn(Column.getColumn("DLPNetworkPrinters","*"));
        if (boundaryID != null && boundaryID > 0) {
            // The join condition holds both the boundary filter and the printer key match, so the
            // boundary restriction lives in the join rather than in the criteria set further down.
            selectQuery.addJoin(
                    new Join(
                            "DLPNetworkPrinters",
                            "PrinterToBoundaryRel", 
                            new Criteria(Column.getColumn("PrinterToBoundaryRel", "BOUNDARY_ID"), boundaryID, 0).and(
                            new Criteria(
                                    Column.getColumn("DLPNetworkPrinters", "PRINTER_ID"),
                                    Column.getColumn("PrinterToBoundaryRel", "PRINTER_ID"), 
                                    0)),  
                            2));
        } else if (resourceID != null && resourceID > 0) {
            // Same shape as the boundary branch, but restricts through the ResPolicyToPrinterRel
            // rows of the given resource.
            selectQuery.addJoin(
                    new Join(
                            "DLPNetworkPrinters", 
                            "ResPolicyToPrinterRel", 
                            new Criteria(Column.getColumn("ResPolicyToPrinterRel", "RESOURCE_ID"), resourceID, 0).and(
                                new Criteria(
                                    Column.getColumn("DLPNetworkPrinters", "PRINTER_ID"),
                                    Column.getColumn("ResPolicyToPrinterRel", "PRINTER_ID"), 
                                    0)),
                            2));
        }
        // The customer filter is the only query criteria; it is set after the joins and leaves
        // their conditions as they are.
        if (customerID != null && customerID > 0) {
            criteria = new Criteria(Column.getColumn("DLPNetworkPrinters","CUSTOMER_ID"),customerID,0);
            selectQuery.setCriteria(criteria);
        }
        return SyMUtil.getPersistence().get(selectQuery);
    }
    
    /**
     * Mirrors getDLPNetworkPrinter for email domains: boundary join first, resource join only
     * without a positive boundary ID, customer filter only when positive.
     */
    public DataObject getDLPEmailDomains(Long customerID, Long boundaryID, Long resourceID) throws DataAccessException {
        Criteria criteria = null;
        SelectQuery selectQuery = new SelectQueryImpl( Table.getTable("DLPEmailDomains"));
        selectQuery.addSelectColumn(Column.getColumn("DLPEmailDomains","*"));
        if (boundaryID != null && boundaryID > 0) {
            selectQuery.addJoin(
                    new Join(
                            "DLPEmailDomains",
                            "EmailDomainToBoundaryRel",
                            new Criteria(Column.getColumn("EmailDomainToBoundaryRel", "BOUNDARY_ID"), boundaryID, 0).and(
                            new Criteria(
                                    Column.getColumn("DLPEmailDomains", "EMAIL_DOMAIN_ID"),
                                    Column.getColumn("EmailDomainToBoundaryRel", "EMAIL_DOMAIN_ID"), 
                                    0)),
                            2));
        } else if (resourceID != null && resourceID > 0) {
            selectQuery.addJoin(
                    new Join(
                            "DLPEmailDomains", 
                            "ResPolicyToEmailDomainRel", 
                            new Criteria(Column.getColumn("ResPolicyToEmailDomainRel", "RESOURCE_ID"), resourceID, 0).and(
                                new Criteria(
                                    Column.getColumn("DLPEmailDomains", "EMAIL_DOMAIN_ID"),
                                    Column.getColumn("ResPolicyToEmailDomainRel", "EMAIL_DOMAIN_ID"), 
                                    0)),
                            2));
        }
        if (customerID != null && customerID > 0) {
            criteria = new Criteria(Column.getColumn("DLPEmailDomains","CUSTOMER_ID"),customerID,0);
            selectQuery.setCriteria(criteria);
        }
        return SyMUtil.getPersistence().get(selectQuery);
    }

    /**
     * Mirrors the printer lookup, except that the relation tables name the key DLP_WEB_DOMAIN_ID
     * while the item table uses WEB_DOMAIN_ID.
     */
    public DataObject getDLPWebDomains(Long customerID,Long boundaryID, Long resourceID) throws DataAccessException {
        Criteria criteria = null;
        SelectQuery selectQuery = new SelectQueryImpl( Table.getTable("DLPWebDomains"));
        selectQuery.addSelectColumn(Column.getColumn("DLPWebDomains","*"));
        if (boundaryID != null && boundaryID > 0) {
            // Matched against DLP_WEB_DOMAIN_ID, the column that addWebDomainRel fills.
            selectQuery.addJoin(
                    new Join(
                            "DLPWebDomains", 
                            "WebDomainsToBoundaryRel",
                            new Criteria(Column.getColumn("WebDomainsToBoundaryRel", "BOUNDARY_ID"), boundaryID, 0).and(
                            new Criteria(
                                    Column.getColumn("DLPWebDomains", "WEB_DOMAIN_ID"),
                                    Column.getColumn("WebDomainsToBoundaryRel", "DLP_WEB_DOMAIN_ID"), 
                                    0)),
                            2));
        } else if (resourceID != null && resourceID > 0) {
            selectQuery.addJoin(
                    new Join(
                            "DLPWebDomains", 
                            "ResPolicyToWebDomainRel", 
                            new Criteria(Column.getColumn("ResPolicyToWebDomainRel", "RESOURCE_ID"), resourceID, 0).and(
                                new Criteria(
                                    Column.getColumn("DLPWebDomains", "WEB_DOMAIN_ID"),
                                    Column.getColumn("ResPolicyToWebDomainRel","DLP_WEB_DOMAIN_ID"), 
                                    0)),
                            2));
        }
        if (customerID != null && customerID > 0) {
            criteria = new Criteria(Column.getColumn("DLPWebDomains","CUSTOMER_ID"),customerID,0);
            selectQuery.setCriteria(criteria);
        }
        return SyMUtil.getPersistence().get(selectQuery);
    }

    /**
     * Takes no customer ID; browsers are narrowed only through the boundary or resource relation,
     * and with neither ID positive every browser row comes back.
     */
    public DataObject getDLPBrowsers(Long boundaryID, Long resourceID) throws DataAccessException {
        Criteria criteria = null;
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DLPBrowsers"));
        selectQuery.addSelectColumn(Column.getColumn("DLPBrowsers", "*"));
        if (boundaryID != null &&  boundaryID > 0) {
            selectQuery.addJoin(
                    new Join(
                            "DLPBrowsers",
                            "BrowserToBoundaryRel",
                            new Criteria(Column.getColumn("BrowserToBoundaryRel", "BOUNDARY_ID"), boundaryID, 0).and(
                            new Criteria(
                                    Column.getColumn("DLPBrowsers", "BROWSER_ID"),
                                    Column.getColumn("BrowserToBoundaryRel", "BROWSER_ID"), 
                                    0)),
                            2));
        } else if (resourceID != null && resourceID > 0) {
            selectQuery.addJoin(
                    new Join(
                            "DLPBrowsers",
                            "ResPolicyToBrowserRel", 
                            new Criteria(Column.getColumn("ResPolicyToBrowserRel", "RESOURCE_ID"), resourceID, 0).and(
                                new Criteria(
                                    Column.getColumn("DLPBrowsers","BROWSER_ID"),
                                    Column.getColumn("ResPolicyToBrowserRel","BROWSER_ID"), 
                                    0)),
                            2));
        }
        // criteria keeps the null it was given at the start, so all filtering here comes from the
        // join condition.
        selectQuery.setCriteria(criteria);
        return SyMUtil.getPersistence().get(selectQuery);
    }

    /**
     * Loads apps through the product-to-vendor link, so one DataObject holds ACPProductDetails,
     * ACPProductVendorRel and ACPVendorDetails rows, ordered by vendor name and then product name.
     */
    public DataObject getApps(Long customerID, Long boundaryID, Long resourceId) throws DataAccessException {

        // Map of unknown-app IDs read from the metadata cache; its PRODUCT_ID entry feeds the
        // product criteria below.
        HashMap unknownApps = DLPApiFactoryProvider.getDLPMetaDataApi().getUnknownAppIDsFromCache();
        DataObject productsDO;
        Criteria criteria = null;
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ACPProductDetails"));
        selectQuery.addSelectColumn(Column.getColumn("ACPProductDetails", "*"));
        selectQuery.addSelectColumn(Column.getColumn("ACPProductVendorRel", "*"));
        selectQuery.addSelectColumn(Column.getColumn("ACPVendorDetails", "*"));
        selectQuery.addJoin(new Join("ACPProductDetails", "ACPProductVendorRel", new String[]{"PRODUCT_ID"}, new String[]{"PRODUCT_ID"}, 2));
        selectQuery.addJoin(new Join("ACPProductVendorRel", "ACPVendorDetails", new String[]{"VENDOR_ID"}, new String[]{"VENDOR_ID"}, 2));
        // Boundary and resource relations are keyed by PRODUCT_VENDOR_ID, so they join to
        // ACPProductVendorRel, not to the product table.
        if (boundaryID != null && boundaryID > 0) {
            selectQuery.addJoin(
                    new Join(
                            "ACPProductVendorRel", 
                            "ProductsToBoundaryRel",
                            new Criteria(Column.getColumn("ProductsToBoundaryRel", "BOUNDARY_ID"), boundaryID, 0).and(
                            new Criteria(
                                    Column.getColumn(
                                                "ACPProductVendorRel",
                                                "PRODUCT_VENDOR_ID"
                                     ),
                                    Column.getColumn("ProductsToBoundaryRel", "PRODUCT_VENDOR_ID"), 
                                    0)),
                            2));
        } else if (resourceId != null && resourceId > 0) {
            selectQuery.addJoin(
                    new Join(
                            "ACPProductVendorRel",
                            "ResPolicyToProductsRel", 
                            new Criteria(Column.getColumn("ResPolicyToProductsRel", "RESOURCE_ID"), resourceId, 0).and(
                            new Criteria(
                                    Column.getColumn("ACPProductVendorRel", "PRODUCT_VENDOR_ID"),
                                    Column.getColumn("ResPolicyToProductsRel", "PRODUCT_VENDOR_ID"), 
                                    0)),
                            2));
        }

        // Compares PRODUCT_ID with the cached unknown-app value and adds a PLATFORM_ID check
        // against 1; scope filtering stays in the join conditions above.
        criteria = new Criteria(Column.getColumn("ACPProductDetails", "PRODUCT_ID"), unknownApps.get("PRODUCT_ID"), 1);
        criteria = criteria.and(new Criteria(Column.getColumn("ACPProductDetails", "PLATFORM_ID"), Integer.valueOf(1), 0));
        selectQuery.setCriteria(criteria);
        // Vendor name sorts first, then product name within each vendor.
        List sortList = new ArrayList();
        sortList.add(new SortColumn(Column.getColumn("ACPVendorDetails", "VENDOR_NAME"), true));
        sortList.add(new SortColumn(Column.getColumn("ACPProductDetails", "PRODUCT_NAME"), true));
        selectQuery.addSortColumns(sortList);
        productsDO = SyMUtil.getPersistence().get(selectQuery);
        return productsDO;
    }

    /**
     * Builds but does not run the device query, so callers can add columns, criteria or paging
     * before executing it. Table and column names come from the DCM metadata API at call time
     * rather than from constants.
     */
    public SelectQuery getDevices(Long customerID, Long boundaryID, Long resourceID) throws Exception {
        DerivedTable dcmTable = DCMApiFactoryProvider.getDCMMetaDataApi().getDCMTable();
        HashMap columnNames = DCMApiFactoryProvider.getDCMMetaDataApi().getDCMTableColumn();
        // Each lookup calls toString on the map value, so a key absent from the metadata map
        // throws a NullPointerException here.
        String deviceInstanceID = columnNames.get("deviceInstanceID").toString();
        String deviceInstanceDetailsTypeID = columnNames.get("deviceInstanceDetailsTypeID").toString();
        String deviceInstanceCustomerID = columnNames.get("deviceInstanceCustomerID").toString();
        SelectQuery selectQuery = new SelectQueryImpl(dcmTable);
        // Every column reference below uses the alias dcmTable, which the derived table from
        // getDCMTable must carry.
        selectQuery.addSelectColumn(Column.getColumn("dcmTable", "*"));
        // The DLPDevices type ID is selected under the alias DLPDeviceTypes.DEVICE_TYPE_ID.
        selectQuery.addSelectColumn(Column.getColumn("DLPDevices","DEVICE_TYPE_ID","DLPDeviceTypes.DEVICE_TYPE_ID"));
        // Links each device instance to its DLPDevices row, whose DEVICE_TYPE_ID is the second
        // type source tested in the criteria.
        selectQuery.addJoin(new Join( dcmTable, Table.getTable("DLPDevices"), new String[]{deviceInstanceID}, new String[]{"DEVICE_INSTANCE_ID"}, 1));
        // A device qualifies when its instance type column or its DLPDevices type ID matches
        // DlpConstants.DLPDEVICES; the customer condition is then joined onto that with and.
        Criteria criteria  = new Criteria(Column.getColumn("dcmTable", deviceInstanceDetailsTypeID), DlpConstants.DLPDEVICES, 8);
        criteria   = criteria.or(new Criteria(Column.getColumn("DLPDevices", "DEVICE_TYPE_ID"), DlpConstants.DLPDEVICES, 8));
        if(customerID != null && customerID > 0) {
            criteria = criteria.and(new Criteria(Column.getColumn("dcmTable", deviceInstanceCustomerID), customerID, 0));
        }
        // Unlike the other getters, any non-null boundaryID, zero included, adds the boundary join
        // here, and resourceID is used only when boundaryID is null.
        if(boundaryID != null) {
            selectQuery.addJoin(
                            new Join(   
                                        dcmTable, 
                                        Table.getTable("DeviceToBoundaryRel"),
                                        new Criteria(Column.getColumn("DeviceToBoundaryRel", "BOUNDARY_ID"), boundaryID, 0).and(
                                        new Criteria(
                                                Column.getColumn("dcmTable",deviceInstanceID),
                                                Column.getColumn("DeviceToBoundaryRel","DEVICE_INSTANCE_ID"), 
                                                0)),
                                        2));
        } else if (resourceID != null) {
            selectQuery.addJoin(
                                new Join(
                                            dcmTable, 
                                            Table.getTable("ResPolicyToDeviceRel"), 
                                            new Criteria(Column.getColumn("ResPolicyToDeviceRel", "RESOURCE_ID"), resourceID, 0).and(
                                            new Criteria(
                                                         Column.getColumn("dcmTable",deviceInstanceID),
                                                         Column.getColumn("ResPolicyToDeviceRel", "DEVICE_INSTANCE_ID"),
                                                         0)),
                                            2));
        }
        // Criteria are set once after all joins and hold only the type and customer conditions;
        // scope filters stay in the join conditions.
        selectQuery.setCriteria(criteria);
        return selectQuery;
    }

    /**
     * Returns the boundary row plus its product and browser relation rows; email, web, printer and
     * device links are not fetched here.
     */
    public DataObject getBoundary(Long boundaryID) throws DataAccessException {
        SelectQuery selectQuery = new SelectQueryImpl( Table.getTable("CorporateBoundary"));
        selectQuery.addSelectColumn(Column.getColumn("CorporateBoundary","*"));
        selectQuery.addSelectColumn(Column.getColumn("ProductsToBoundaryRel","*"));
        selectQuery.addSelectColumn(Column.getColumn("BrowserToBoundaryRel","*"));
        // Filters on the boundary ID; both relation joins are on BOUNDARY_ID, so a boundary with
        // two products and three browsers brings back relation rows for each of them.
        selectQuery.setCriteria(new Criteria(Column.getColumn("CorporateBoundary", "BOUNDARY_ID"), boundaryID, 0));
        selectQuery.addJoin(
                new Join(
                        "CorporateBoundary",
                        "ProductsToBoundaryRel",
                        new String[]{"BOUNDARY_ID"},
                        new String[]{"BOUNDARY_ID"}, 1
                ));
        selectQuery.addJoin(
                new Join(
                        "CorporateBoundary",
                        "BrowserToBoundaryRel",
                        new String[]{"BOUNDARY_ID"},
                        new String[]{"BOUNDARY_ID"}, 1
                ));
        return SyMUtil.getPersistence().get(selectQuery);
    }
    
    /**
     * Updates the boundary when boundaryID matches a stored row, otherwise inserts one, and
     * returns the boundary ID from the saved object in both cases.
     */
    public Long addUpdateBoundary(HashMap<String,Object> boundaryMap) throws DataAccessException {
        
        // watermarkEnabled false gives empty text whatever watermarkText holds; true with
        // Confidential stores Confidential; true with empty text stores empty text. The map must
        // hold a Boolean under watermarkEnabled, since the cast unboxes it, and a String under
        // watermarkText when enabled, since isEmpty is called on it.
        String watermarkText = !(boolean)boundaryMap.get("watermarkEnabled") ? "" : ((String)boundaryMap.get("watermarkText")).isEmpty() ? "" : (String)boundaryMap.get("watermarkText") ;
        
        // A null or empty result from this lookup sends control to the insert branch, which is how
        // new boundaries are created.
        DataObject dataObject = DlpCommonUtil.getInstance().getRecord("CorporateBoundary", "BOUNDARY_ID", boundaryMap.get("boundaryID"));
        if (dataObject != null && !dataObject.isEmpty() ) {
            Row row = dataObject.getFirstRow("CorporateBoundary");
            // On update only the modifier, modified time, corporate email value and watermark
            // change; name, customer and creation fields keep their stored values.
            row.set("MODIFIED_USERID", boundaryMap.get("modifiedUserID"));
            row.set("MODIFIED_TIME", boundaryMap.get("modifiedTime"));
            row.set("CORPORATE_EMAIL", boundaryMap.get("emailClient"));
            row.set("WATERMARK_TEXT", watermarkText);
            dataObject.updateRow(row);
        } else {
            Row row =  new Row("CorporateBoundary");
            // A fresh DataObject is built because the lookup result has no row to extend.
            dataObject = SyMUtil.getPersistence().constructDataObject();
            row.set("BOUNDARY_NAME", boundaryMap.get("boundaryName"));
            row.set("CUSTOMER_ID", boundaryMap.get("customerID"));
            row.set("CREATED_USERID", boundaryMap.get("createdUserID"));
            row.set("MODIFIED_USERID", boundaryMap.get("modifiedUserID"));
            row.set("CREATED_TIME", boundaryMap.get("createdTime"));
            row.set("MODIFIED_TIME", boundaryMap.get("modifiedTime"));
            row.set("CORPORATE_EMAIL", boundaryMap.get("emailClient"));
            row.set("WATERMARK_TEXT", watermarkText);
            dataObject.addRow(row);
        }
        // The ID is read from the object that update returns rather than from the row built above,
        // so the caller gets the boundary ID for inserts as well as updates.
        dataObject =  SyMUtil.getPersistence().update(dataObject);
        return (Long) dataObject.getRow("CorporateBoundary").get("BOUNDARY_ID");
    }
    
    /**
     * Touches only the two audit fields; when no boundary row is found, the update call receives
     * the lookup result unchanged.
     */
    public void updateBoundaryModifiedDetails(Long boundaryID,  Long modifiedTime,  Long modifiedUserID) throws DataAccessException {
        DataObject dataObject = DlpCommonUtil.getInstance().getRecord("CorporateBoundary", "BOUNDARY_ID", boundaryID);
        if (dataObject != null && !dataObject.isEmpty()) {
            Row row = dataObject.getFirstRow("CorporateBoundary");
            row.set("MODIFIED_USERID", modifiedUserID);
            row.set("MODIFIED_TIME", modifiedTime);
            dataObject.updateRow(row);
        }
        SyMUtil.getPersistence().update(dataObject);
    }

    /**
     * Returns IDs for the given web domain values, reusing rows already stored for the customer
     * and inserting the rest; reused IDs come first in the result and new ones after.
     */
    public List<Long> addDLPWebDomain(List<String> webDomainVals, Long customerID) throws DataAccessException {
        // Copies the argument so the removals below never alter the caller's list.
        webDomainVals = new ArrayList<>(webDomainVals);
        List<Long> webDomainIDs = new ArrayList<>();
        // Looks values up across all customers; the loop applies the customer check afterwards.
        DataObject dataObject = DlpCommonUtil.getInstance().getRecordINCriteria("DLPWebDomains", "WEB_DOMAIN_VAL", webDomainVals.toArray());
        if (dataObject != null && !dataObject.isEmpty()) {
            Iterator itr = dataObject.getRows("DLPWebDomains");
            while(itr.hasNext()) {
                Row row = (Row) itr.next();
                // With a customerID, rows of other customers are skipped and their values stay
                // pending for insertion; with a null customerID, every matching row is reused
                // whatever its customer.
                if (customerID != null && !customerID.equals(row.get("CUSTOMER_ID"))) {
                    continue;
                }
                webDomainIDs.add((Long) row.get("WEB_DOMAIN_ID"));
                // List.remove drops only the first equal entry. Example: input a.com and b.com for
                // customer 5, with a.com stored as ID 11, gives IDs [11] and pending [b.com];
                // b.com is then inserted and its new ID appended.
                webDomainVals.remove((String) row.get("WEB_DOMAIN_VAL"));
            }
        }
        // When every value was already stored, the method returns before any add call.
        if(webDomainVals.isEmpty()) {
            return webDomainIDs;
        }
        dataObject = SyMUtil.getPersistence().constructDataObject();
        for (String webDomain : webDomainVals) {
            Row row =  new Row("DLPWebDomains");
            row.set("WEB_DOMAIN_VAL", webDomain);
            row.set("CUSTOMER_ID", customerID);
            dataObject.addRow(row);
        }
        // The generated WEB_DOMAIN_ID values are read from the DataObject returned by add, not
        // from the one built here.
        dataObject =  SyMUtil.getPersistence().add(dataObject);
        webDomainIDs.addAll(DBUtil.getColumnValuesAsList(dataObject.getRows("DLPWebDomains"),"WEB_DOMAIN_ID"));
        return webDomainIDs;
    }
    
    /**
     * Inserts one DLPDevices row per map, reading deviceInstanceID and supportedDeviceID; unlike
     * the domain and printer adders, it does no lookup for existing rows first.
     */
    public void addDLPDevice(List<HashMap<String,Object>> devicesMap) throws DataAccessException {
        DataObject dataObject = SyMUtil.getPersistence().constructDataObject();
        for (Map<String,Object> addedDevice : devicesMap) {
            Row row =  new Row("DLPDevices");
            row.set("DEVICE_INSTANCE_ID", addedDevice.get("deviceInstanceID"));
            row.set("DEVICE_TYPE_ID", addedDevice.get("supportedDeviceID"));
            dataObject.addRow(row);
        }
        SyMUtil.getPersistence().add(dataObject);   
    }
    
    /**
     * Links each web domain ID, such as those from addDLPWebDomain, to the boundary through
     * DLP_WEB_DOMAIN_ID, the column getDLPWebDomains joins on.
     */
    public void addWebDomainRel(Long boundaryID, List<Long> dlpWebDomainIDs) throws DataAccessException {
        DataObject dataObject = SyMUtil.getPersistence().constructDataObject();
        for (Long webDomaindID : dlpWebDomainIDs) {
            Row row =  new Row("WebDomainsToBoundaryRel");
            row.set("BOUNDARY_ID", boundaryID);
            row.set("DLP_WEB_DOMAIN_ID", webDomaindID);
            dataObject.addRow(row);
        }
        SyMUtil.getPersistence().add(dataObject);   
    }

    /**
     * Writes one BrowserToBoundaryRel row per browser ID for the given boundary, all in a single
     * add call.
     */
    public void addBrowserRel(Long boundaryID,  List<Long> browserIDs) throws DataAccessException {
        DataObject dataObject = SyMUtil.getPersistence().constructDataObject();
        for (Long browserID : browserIDs) {
            Row row =  new Row("BrowserToBoundaryRel");
            row.set("BOUNDARY_ID", boundaryID);
            row.set("BROWSER_ID", browserID);
            dataObject.addRow(row);
        }
        SyMUtil.getPersistence().add(dataObject);   
    }

    /**
     * Writes one DeviceToBoundaryRel row per device instance ID, the key getDevices joins on for
     * boundary scope.
     */
    public void addDeviceRel(Long boundaryID, List<Long> deviceInstanceIds) throws DataAccessException {
        DataObject dataObject = SyMUtil.getPersistence().constructDataObject();
        for (Long deviceInstanceId : deviceInstanceIds) {
            Row row =  new Row("DeviceToBoundaryRel");
            row.set("BOUNDARY_ID", boundaryID);
            row.set("DEVICE_INSTANCE_ID", deviceInstanceId);
            dataObject.addRow(row);
        }
        SyMUtil.getPersistence().add(dataObject);   
    }
    
    /**
     * The IDs go into PRODUCT_VENDOR_ID, so callers must pass product-vendor link IDs, the key
     * that getApps and getCGAssociatedBoundaries join on, not plain product IDs.
     */
    public void addProductRel(Long boundaryID, List<Long> productIDs) throws DataAccessException {
        DataObject dataObject = SyMUtil.getPersistence().constructDataObject();
        for (Long productID : productIDs) {
            Row row =  new Row("ProductsToBoundaryRel");
            row.set("BOUNDARY_ID", boundaryID);
            row.set("PRODUCT_VENDOR_ID", productID);
            dataObject.addRow(row);
        }
        SyMUtil.getPersistence().add(dataObject);   
    }
    
    /**
     * Same reuse-then-insert flow as addDLPWebDomain, matching on EMAIL_DOMAIN and returning
     * stored IDs before new ones.
     */
    public List<Long> addDLPEmailDomain(List<String> emailDomains, Long customerID) throws DataAccessException {
        emailDomains = new ArrayList<>(emailDomains);
        List<Long> emailDomainIDs = new ArrayList<>();
        DataObject dataObject = DlpCommonUtil.getInstance().getRecordINCriteria("DLPEmailDomains", "EMAIL_DOMAIN", emailDomains.toArray());
        if (dataObject != null && !dataObject.isEmpty()) {
            Iterator itr = dataObject.getRows("DLPEmailDomains");
            while(itr.hasNext()) {
                Row row = (Row) itr.next();
                if (customerID != null && !customerID.equals(row.get("CUSTOMER_ID"))) {
                    continue;
                }
                emailDomainIDs.add((Long) row.get("EMAIL_DOMAIN_ID"));
                // A reused ID is collected and its value dropped from pending, so that domain is
                // not inserted a second time.
                emailDomains.remove((String) row.get("EMAIL_DOMAIN"));
            }
        }
        if(emailDomains.isEmpty()) {
            return emailDomainIDs;
        }
        dataObject = SyMUtil.getPersistence().constructDataObject();
        for (String emailDomain : emailDomains) {
            Row row =  new Row("DLPEmailDomains");
            row.set("EMAIL_DOMAIN", emailDomain);
            row.set("CUSTOMER_ID", customerID);
            dataObject.addRow(row);
        }
        dataObject =  SyMUtil.getPersistence().add(dataObject);
        emailDomainIDs.addAll(DBUtil.getColumnValuesAsList(dataObject.getRows("DLPEmailDomains"),"EMAIL_DOMAIN_ID"));
        return emailDomainIDs;
    }
    
    /**
     * Writes one EmailDomainToBoundaryRel row per email domain ID for the boundary in one add
     * call.
     */
    public void addEmailDomainRel(Long boundaryID, List<Long> emailDomainIDs) throws DataAccessException {
        DataObject dataObject = SyMUtil.getPersistence().constructDataObject();
        for (Long emailDomainID : emailDomainIDs) {
            Row row =  new Row("EmailDomainToBoundaryRel");
            row.set("BOUNDARY_ID", boundaryID);
            row.set("EMAIL_DOMAIN_ID", emailDomainID);
            dataObject.addRow(row);
        }
        SyMUtil.getPersistence().add(dataObject);   
    }

    /**
     * Same reuse-then-insert flow as addDLPWebDomain, keyed by PRINTER_NAME; with customerID 5, a
     * name stored only for customer 8 gets a new row for customer 5.
     */
    public List<Long> addDLPNetworkPrinter(List<String> printerNames, Long customerID) throws DataAccessException {
        printerNames = new ArrayList<>(printerNames);
        List<Long> printerIDs = new ArrayList<>();
        DataObject dataObject = DlpCommonUtil.getInstance().getRecordINCriteria("DLPNetworkPrinters", "PRINTER_NAME", printerNames.toArray());
        if (dataObject != null && !dataObject.isEmpty()) {
            Iterator itr = dataObject.getRows("DLPNetworkPrinters");
            while(itr.hasNext()) {
                Row row = (Row) itr.next();
                if (customerID != null && !customerID.equals(row.get("CUSTOMER_ID"))) {
                    continue;
                }
                printerIDs.add((Long) row.get("PRINTER_ID"));
                printerNames.remove((String) row.get("PRINTER_NAME"));
            }
        }
        if(printerNames.isEmpty()) {
            return printerIDs;
        }
        dataObject = SyMUtil.getPersistence().constructDataObject();
        for (String printerName : printerNames) {
            Row row =  new Row("DLPNetworkPrinters");
            row.set("PRINTER_NAME", printerName);
            row.set("CUSTOMER_ID", customerID);
            dataObject.addRow(row);
        }
        dataObject =  SyMUtil.getPersistence().add(dataObject);
        printerIDs.addAll(DBUtil.getColumnValuesAsList(dataObject.getRows("DLPNetworkPrinters"),"PRINTER_ID"));
        return printerIDs;
    }

    /**
     * Links printer IDs to the boundary through PrinterToBoundaryRel, the table
     * getDLPNetworkPrinter joins for boundary scope.
     */
    public void addNetworkPrinterRel(Long boundaryID, List<Long> printerIDs) throws DataAccessException {
        DataObject dataObject = SyMUtil.getPersistence().constructDataObject();
        for (Long printerID : printerIDs) {
            Row row =  new Row("PrinterToBoundaryRel");
            row.set("BOUNDARY_ID", boundaryID);
            row.set("PRINTER_ID", printerID);
            dataObject.addRow(row);
        }
        SyMUtil.getPersistence().add(dataObject);   
    }

    /**
     * Deletes DLPDevices rows whose DEVICE_INSTANCE_ID is matched against the array of given IDs;
     * rows in DeviceToBoundaryRel are not touched here.
     */
    public void deleteDlpDeviceMappings(List<Long> deviceIDs) throws DataAccessException {
        DeleteQuery deleteQuery = new DeleteQueryImpl( "DLPDevices");
        deleteQuery.setCriteria( new Criteria(Column.getColumn("DLPDevices", "DEVICE_INSTANCE_ID"), deviceIDs.toArray(), 8));
        SyMUtil.getPersistence().delete(deleteQuery);
    }
    
    /**
     * Runs the policy's boundary query from DlpDeploymentSummaryUtil unchanged and flattens four
     * item kinds into one string list: web domain values, printer names, device instance paths,
     * then email domains.
     */
    public List<String> getCGAssociatedFPBoundaries(Long policyID) throws Exception {
        List<String> boundaryList = new ArrayList<String>();
        HashMap dcmTable = DCMApiFactoryProvider.getDCMMetaDataApi().getDCMTableColumn();
        String deviceInstanceTable = dcmTable.get("deviceInstanceTable").toString();
        String deviceInstancePath = dcmTable.get("deviceInstancePath").toString();
        DataObject dataObject = SyMUtil.getPersistence().get(DlpDeploymentSummaryUtil.getInstance().getCGAssociatedBoundariesDO(policyID));
        // The device table name and path column come from DCM metadata, so device rows are read
        // under whatever table name that API reports.
        Iterator devicesItr = dataObject.getRows(deviceInstanceTable);
        Iterator netPrinterItr = dataObject.getRows("DLPNetworkPrinters");
        Iterator webItr = dataObject.getRows("DLPWebDomains");
        Iterator emailItr = dataObject.getRows("DLPEmailDomains");

        // The order of these calls sets the list order; each kind arrives as one block, not
        // grouped per boundary.
        boundaryList.addAll(DBUtil.getColumnValuesAsList(webItr, "WEB_DOMAIN_VAL"));
        boundaryList.addAll(DBUtil.getColumnValuesAsList(netPrinterItr, "PRINTER_NAME"));
        boundaryList.addAll(DBUtil.getColumnValuesAsList(devicesItr, deviceInstancePath));
        boundaryList.addAll(DBUtil.getColumnValuesAsList(emailItr, "EMAIL_DOMAIN"));
        return boundaryList;
    }
    
    /**
     * Extends the same policy query with Windows app and browser joins before running it, so the
     * result adds product names and browser entries to the four kinds that
     * getCGAssociatedFPBoundaries returns.
     */
    public List<String> getCGAssociatedBoundaries(Long policyID) throws Exception {
        List<String> boundaryList = new ArrayList<String>();
        
        HashMap dcmTable = DCMApiFactoryProvider.getDCMMetaDataApi().getDCMTableColumn();
        String deviceInstanceTable = dcmTable.get("deviceInstanceTable").toString();
        String deviceInstancePath = dcmTable.get("deviceInstancePath").toString();
        
        // The returned query is changed in place by the joins below; they start from
        // CorporateBoundary, so that table must already be part of it.
        SelectQuery selectQuery = DlpDeploymentSummaryUtil.getInstance().getCGAssociatedBoundariesDO(policyID);
        
        //Windows Apps Join
        selectQuery.addJoin(
                new Join(
                        "CorporateBoundary",
                        "ProductsToBoundaryRel",
                        new String[]{"BOUNDARY_ID"}, 
                        new String[]{"BOUNDARY_ID"},
                        1
                )
        );
        // Relation rows carry PRODUCT_VENDOR_ID, so products are reached through
        // ACPProductVendorRel rather than directly.
        selectQuery.addJoin(
                new Join(
                        "ProductsToBoundaryRel",
                        "ACPProductVendorRel",
                        new String[]{"PRODUCT_VENDOR_ID"}, 
                        new String[]{"PRODUCT_VENDOR_ID"},
                        1
                )
        );
        // The name check against WINDOWS_CUSTOM_APPS sits in the join condition rather than in the
        // query criteria, so it shapes which product rows attach without touching the policy
        // criteria already on the query.
        Criteria joinCriteria = new Criteria(
                        new Column("ACPProductVendorRel", "PRODUCT_ID"), 
                        new Column("ACPProductDetails","PRODUCT_ID"), 
                        0)
                .and(new Criteria(new Column("ACPProductDetails","PRODUCT_NAME"),DlpConstants.WINDOWS_CUSTOM_APPS.toArray(), 8)
                );
        selectQuery.addJoin(
                new Join(
                        "ACPProductVendorRel",
                        "ACPProductDetails",
                        joinCriteria,
                        1
                )
        );
        // Only the product ID and name are selected, which is all the name list built below reads.
        selectQuery.addSelectColumn(Column.getColumn("ACPProductDetails", "PRODUCT_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ACPProductDetails", "PRODUCT_NAME"));
        
        //Browser Apps Join
        selectQuery.addJoin(
                new Join(
                        "CorporateBoundary",
                        "BrowserToBoundaryRel",
                        new String[]{"BOUNDARY_ID"},
                        new String[]{"BOUNDARY_ID"}, 1
                )
        );
        // Browsers are reached through BrowserToBoundaryRel and selected in full so that
        // BROWSER_NAME is present in the result.
        selectQuery.addJoin(
                new Join(
                        "BrowserToBoundaryRel",
                        "DLPBrowsers",
                        new String[]{"BROWSER_ID"},
                        new String[]{"BROWSER_ID"}, 
                        1
                )
        );        
        selectQuery.addSelectColumn(Column.getColumn("DLPBrowsers", "*"));
        
        // One query returns all six kinds; each is then pulled out of the DataObject by its table
        // name.
        DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
        
        //Add Web Domains
        boundaryList.addAll(DBUtil.getColumnValuesAsList(dataObject.getRows("DLPWebDomains"), "WEB_DOMAIN_VAL"));
        //Add Network Printers
        boundaryList.addAll(DBUtil.getColumnValuesAsList(dataObject.getRows("DLPNetworkPrinters"), "PRINTER_NAME"));
        //Add Devices
        boundaryList.addAll(DBUtil.getColumnValuesAsList(dataObject.getRows(deviceInstanceTable), deviceInstancePath));
        //Add Email Domains
        boundaryList.addAll(DBUtil.getColumnValuesAsList(dataObject.getRows("DLPEmailDomains"), "EMAIL_DOMAIN"));
        //Add Windows Apps
        boundaryList.addAll(DBUtil.getColumnValuesAsList(dataObject.getRows("ACPProductDetails"), "PRODUCT_NAME"));
        //Add Browsers
        for(String browserName : DBUtil.<String>getColumnValuesAsList(dataObject.getRows("DLPBrowsers"), "BROWSER_NAME")) {
        	// Each browser name is translated through DlpConstants.BROWSER_EXES, so the list holds
        	// the mapped value rather than the stored name.
        	boundaryList.add(DlpConstants.BROWSER_EXES.get(browserName));
        }
        
        return boundaryList;
    }
    
    /**
     * Registers each name in WINDOWS_CUSTOM_APPS as a verified rule for vendor Microsoft
     * Corporation under the system user; a failure on one name is logged and the loop goes on.
     */
    public void addCustomWindowsApps(Long customerID) throws Exception {
        boolean hasException=false;
        Long userId = DMUserHandler.getUserID(EventConstant.DC_SYSTEM_USER);
        // One JSON object is reused; only productName is overwritten on each pass, so the other
        // three fields are the same for every call.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("appRuleType",2);
        jsonObject.put("isVerified",true);
        jsonObject.put("vendorName","Microsoft Corporation");
        
        for( String productName : DlpConstants.WINDOWS_CUSTOM_APPS) {
        	jsonObject.put("productName",productName);
            try {
                DLPApiFactoryProvider.getDLPMetaDataApi().addOrUpdateRuleData(customerID, userId, jsonObject);
            }catch(Exception ex ) {
                logger.log(Level.SEVERE, "{0}::{1}: Error in adding custom windows apps - {2}.",new Object[]{SOURCE_CLASS, "addCustomWindowsApps",productName});
                logger.log(Level.SEVERE, "Exception: ",ex);
                // Example: with three names where the second fails, the first and third are still
                // added, and after the loop a single exception reports that something failed.
                hasException=true;
            }
        }
        // Thrown only after every name has been tried, so callers learn of the failure without
        // losing the additions that succeeded.
        if(hasException) {
            throw new Exception(SOURCE_CLASS+"::addCustomWindowsApps: One or more exceptions occurred in adding custom windows apps.");
        }
    }

}
