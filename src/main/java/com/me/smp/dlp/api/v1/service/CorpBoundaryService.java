/*
 * Reads a corporate boundary's email domains, web domains, products, devices and network printers
 * from the persistence layer as bean lists, and writes them back as relation rows. Reads go
 * through CorpBoundaryUtil, which returns DataObjects or a SelectQuery; the methods here turn them
 * into beans row by row, and getBoundary gathers them all into one map keyed by names such as
 * "emailDomains" and "devices". Writes take a map of the same shape. addBoundary and
 * updateBoundary both hand it to addUpdateBoundary, which first inserts any item that has no ID
 * and then links every ID to the boundary; updateBoundary clears the six relation tables before
 * that. Add, update and delete each finish by firing the corporate boundary listeners with an
 * event for the boundary and customer, and getInstance hands out one lazily created shared
 * instance.
 */
package com.me.smp.dlp.api.v1.service;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.dc.server.factory.DCMApiFactoryProvider;
import com.me.dc.server.factory.DLPApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.smp.common.util.DIPUtil;
import com.me.smp.dlp.api.v1.model.DeviceBean;
import com.me.smp.dlp.api.v1.model.EmailDomainBean;
import com.me.smp.dlp.api.v1.model.NetworkPrinterBean;
import com.me.smp.dlp.api.v1.model.ProductBean;
import com.me.smp.dlp.api.v1.model.WebDomainBean;
import com.me.smp.dlp.core.constants.DlpConstants;
import com.me.smp.dlp.core.constants.DlpFalsePositiveConstants;
import com.me.smp.dlp.core.listener.corpboundary.CorpBoundaryEvent;
import com.me.smp.dlp.core.listener.corpboundary.CorpBoundaryHandler;
import com.me.smp.dlp.core.util.CorpBoundaryUtil;
import com.me.smp.dlp.core.util.DlpCommonUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class CorpBoundaryService {

    /**
     * The single shared instance, created on the first getInstance call and returned by every
     * later call.
     */
    private static CorpBoundaryService corpBoundaryService = null;

    /**
     * Every method logs a failure at SEVERE with this class name and its own method name before
     * rethrowing, except getDevices, which does not rethrow.
     */
    private static final Logger LOGGER = Logger.getLogger("DataLossPreventionLogger");

    private static final String SOURCE_CLASS = CorpBoundaryService.class.getName();

    /**
     * Lazy creation: the first call builds the instance and later calls return that same object.
     */
    public static CorpBoundaryService getInstance() {
        if (corpBoundaryService == null) {
            corpBoundaryService = new CorpBoundaryService();
        }
        return corpBoundaryService;
    }

    /**
     * Returns list of network printers objects corresponding to the given corp boundary id
     *
     * @param customerID
     * @param boundaryId
     * @return List of network printer object
     * @throws DataAccessException
     */
    public List<NetworkPrinterBean> getNetworkPrinter(Long customerID, Long boundaryId) throws DataAccessException {
        final String sourceMethod = "getNetworkPrinter";
        List<NetworkPrinterBean> printers = new ArrayList<>();
        try {
            // CorpBoundaryUtil returns a DataObject of DLPNetworkPrinters rows; a null or empty
            // result leaves the list empty, so callers never receive null.
            DataObject printersDO = CorpBoundaryUtil.getInstance().getDLPNetworkPrinter(customerID, boundaryId, null);
            if (printersDO != null && !printersDO.isEmpty()) {
                Iterator itr = printersDO.getRows("DLPNetworkPrinters");
                while (itr.hasNext()) {
                    Row row = (Row) itr.next();
                    // Each row becomes one bean from its printer ID and name, in the order the
                    // DataObject iterates its rows.
                    printers.add(new NetworkPrinterBean((Long)row.get("PRINTER_ID"),
                            (String) row.get("PRINTER_NAME")));
                }
            }
            return printers;
        }catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[]{SOURCE_CLASS, sourceMethod, exception});
            // Rethrowing after logging lets the caller still handle the original exception.
            throw exception;
        }
    }

    /**
     * Returns list of web domain objects corresponding to the given corp boundary id
     *
     * @param customerID
     * @param boundaryID
     * @return List of WebDomainBean objects
     * @throws DataAccessException
     */
    public List<WebDomainBean> getWebDomains(Long customerID, Long boundaryID) throws DataAccessException {
        final String sourceMethod = "getWebDomains";
        List<WebDomainBean> domains = new ArrayList<>();
        try {
            // The same pattern as the printer lookup, reading DLPWebDomains rows into ID and value
            // beans.
            DataObject domainDO = CorpBoundaryUtil.getInstance().getDLPWebDomains(customerID, boundaryID, null);
            if (domainDO != null && !domainDO.isEmpty()) {
                Iterator itr = domainDO.getRows("DLPWebDomains");
                while (itr.hasNext()) {
                    Row row = (Row) itr.next();
                    domains.add(new WebDomainBean((Long)row.get("WEB_DOMAIN_ID"),
                            (String) row.get("WEB_DOMAIN_VAL")));
                }
            }
            return domains;
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[]{SOURCE_CLASS, sourceMethod, exception});
            throw exception;
        }
    }

    /**
     * Returns list of product objects corresponding to the given corp boundary id
     *
     * @param customerID
     * @param boundaryId
     * @return List of ProductBean objects
     * @throws DataAccessException
     */
    public List<ProductBean> getProducts(Long customerID, Long boundaryId) throws DataAccessException {
        final String sourceMethod = "getProducts";
        List<ProductBean> products = new ArrayList<>();
        try {
            // The returned DataObject holds the product-vendor relation rows together with the
            // ACPProductDetails and ACPVendorDetails rows they refer to, so names below are
            // resolved by lookups in this same object rather than by new queries.
            DataObject productsDO = CorpBoundaryUtil.getInstance().getApps(customerID, boundaryId, null);

            if (productsDO != null && !productsDO.isEmpty()) {
                Iterator itr = productsDO.getRows("ACPProductVendorRel");
                while (itr.hasNext()) {
                    Row row = (Row) itr.next();
                    Long productVendorID = (Long) row.get("PRODUCT_VENDOR_ID");

                    // Picks the product details row whose PRODUCT_ID equals the relation row's
                    // PRODUCT_ID.
                    Row productRow = productsDO.getRow(
                            "ACPProductDetails", new Criteria(Column.getColumn("ACPProductDetails", "PRODUCT_ID"), row.get("PRODUCT_ID"), 0)
                    );
                    // The name is trimmed before the predefined check, so a stored name with stray
                    // spaces still matches an exact entry.
                    String productName = productRow.get("PRODUCT_NAME").toString().trim();
                    // Predefined products, meaning Microsoft Outlook and the listed browser names,
                    // are left out, so the result holds only the other products.
                    if (isPredefinedProduct(productName)) {
                        continue;
                    }

                    Row vendorRow = productsDO.getRow(
                            "ACPVendorDetails", new Criteria(Column.getColumn("ACPVendorDetails", "VENDOR_ID"), row.get("VENDOR_ID"), 0)
                    );
                    // When no vendor row matches the VENDOR_ID, the product is still returned,
                    // under the label "Unclassified Vendor(s)".
                    String vendorName = vendorRow != null ? (String) vendorRow.get("VENDOR_NAME") : "Unclassified Vendor(s)";
                    products.add(new ProductBean(productVendorID, productName, vendorName));
                }
            }
            return products;
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[]{SOURCE_CLASS, sourceMethod, exception});
            throw exception;
        }
    }

    /**
     * Function to get devices related to a given boundary id
     * @param customerID
     * @param boundaryId
     * @return List of DeviceBean objects for a given boundary id
     * @throws QueryConstructionException
     * @throws SQLException
     * @throws DataAccessException
     */
    public List<DeviceBean> getDevices(Long customerID, Long boundaryId, Long resourceID) throws QueryConstructionException, SQLException, DataAccessException {
        final String sourceMethod = "getDevices";
        Connection conn = null;
        DataSet deviceDS = null;
        List<Long> dlpDuplicateDeviceIDs = new ArrayList<>();
        List<DeviceBean> devices = new ArrayList<>();
        HashMap<String, Object> dcmTableMap = new HashMap<>();
        try {
            // The DCM metadata API supplies the column aliases used to read the result set, so the
            // query from CorpBoundaryUtil must select the device columns under these same names.
            dcmTableMap = DCMApiFactoryProvider.getDCMMetaDataApi().getDCMTableColumn();
            String deviceInstancePath = dcmTableMap.get("deviceInstancePath").toString();
            String deviceTypeID = dcmTableMap.get("deviceTypeID").toString();
            String deviceInstanceID = dcmTableMap.get("deviceInstanceID").toString();
            String parentDeviceInstanceID = dcmTableMap.get("parentDeviceInstanceID").toString();

            SelectQuery selectQuery = CorpBoundaryUtil.getInstance().getDevices(customerID, boundaryId, resourceID);
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            conn = relationalAPI.getConnection();
            // The query runs on a connection opened here; the finally block closes the data set
            // and then the connection.
            deviceDS = relationalAPI.executeQuery(selectQuery, conn);
            if (deviceDS != null) {
                while (deviceDS.next()) {
                    Long deviceID = (Long) deviceDS.getValue(deviceInstanceID);
                    // The bean's device type comes from the DCM type column when that is set, and
                    // otherwise from DLPDeviceTypes.DEVICE_TYPE_ID.
                    devices.add(new DeviceBean(deviceID, (String) deviceDS.getValue(deviceInstancePath),
                            (String) deviceDS.getValue(parentDeviceInstanceID),
                            (deviceDS.getValue(deviceTypeID) != null) ? (Long) deviceDS.getValue(deviceTypeID) : (Long) deviceDS.getValue("DLPDeviceTypes.DEVICE_TYPE_ID")));
                    // A device whose row has both a DCM type and a DLP type is still returned
                    // once, with the DCM type, and its ID is queued so its DLP device mapping can
                    // be removed.
                    if (deviceDS.getValue(deviceTypeID) != null && deviceDS.getValue("DLPDeviceTypes.DEVICE_TYPE_ID") != null) {
                        dlpDuplicateDeviceIDs.add(deviceID);
                    }
                }
            }
            // All duplicate mappings are deleted in one call after every row has been read, so
            // reading a boundary's devices can also write to the database.
            if (!dlpDuplicateDeviceIDs.isEmpty()) {
                CorpBoundaryUtil.getInstance().deleteDlpDeviceMappings(dlpDuplicateDeviceIDs);
            }
        }catch (Exception exception){
            // Failures here are logged but not rethrown, so the caller gets whatever devices were
            // collected before the error, which may be an empty list.
            LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[]{SOURCE_CLASS, sourceMethod, exception});
        } finally {
            try {
                // The data set is closed before the connection it was read through.
                if (deviceDS != null) {
                    deviceDS.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, " {0} {1} Exception in closing connection :: {2}", new Object[]{SOURCE_CLASS, sourceMethod, ex});
            }
        }
        // The list is never null; an empty boundary or a failed query both give an empty list.
        return devices;
    }

    /**
     * Returns list of email domain objects corresponding to the given corp boundary id
     *
     * @param customerID
     * @param boundaryId
     * @return List of EmailDomainBean objects
     * @throws Exception
     */
    public List<EmailDomainBean> getEmailDomains(Long customerID, Long boundaryId) throws Exception {
        final String sourceMethod = "getEmailDomains";
        List<EmailDomainBean> emailDomainBeans = new ArrayList<>();
        try {
            // Same pattern as the other lookups, turning DLPEmailDomains rows into ID and domain
            // beans.
            DataObject emailDomainsDO = CorpBoundaryUtil.getInstance().getDLPEmailDomains(customerID, boundaryId, null);
            if (emailDomainsDO != null && !emailDomainsDO.isEmpty()) {
                Iterator itr = emailDomainsDO.getRows("DLPEmailDomains");
                while (itr.hasNext()) {
                    Row row = (Row) itr.next();
                    emailDomainBeans.add(new EmailDomainBean((Long)row.get("EMAIL_DOMAIN_ID"),
                            (String) row.get("EMAIL_DOMAIN")));
                }
            }
            return emailDomainBeans;
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[]{SOURCE_CLASS, sourceMethod, exception});
            throw exception;
        }
    }

    /**
     * Returns a Hash Map containing corp boundary's information for a given boundary id
     *
     * @param boundaryID
     * @return Hash Map containing corp boundary's information
     * @throws Exception
     */
    public HashMap<String, Object> getBoundary(Long boundaryID) throws Exception {
        final String sourceMethod = "getBoundary";
        HashMap<String, Object> corpBoundaryMap = new HashMap<>();
        try {
            // The boundary DataObject carries the CorporateBoundary row along with its
            // BrowserToBoundaryRel and ProductsToBoundaryRel rows, which are read further down.
            DataObject boundaryDO = CorpBoundaryUtil.getInstance().getBoundary(boundaryID);
            // An empty result, such as for a boundary ID with no record, becomes an exception that
            // the catch logs and rethrows.
            if (boundaryDO.isEmpty()) {
                throw new Exception("Error in retrieving corporate boundary :: BoundaryDO is empty");
            }
            Row row = boundaryDO.getRow("CorporateBoundary");
            //Setting boundary ID in the hashmap
            corpBoundaryMap.put("boundaryID", boundaryID);
            //Setting all the other required informations in the hashmap
            corpBoundaryMap.put("emailClient", row.get("CORPORATE_EMAIL"));
            String watermarkText = (String) row.get("WATERMARK_TEXT");
            // Watermarking counts as enabled exactly when the stored text is non-empty; no
            // separate flag column is read.
            corpBoundaryMap.put("watermarkEnabled", !watermarkText.isEmpty());
            corpBoundaryMap.put("watermarkText", watermarkText);
            // The nested getters are called with a null customer ID and the same boundary ID, and
            // they return bean lists, while browsers and products below are stored as plain ID
            // lists.
            corpBoundaryMap.put("emailDomains", getEmailDomains(null, boundaryID));
            corpBoundaryMap.put("webDomains", getWebDomains(null, boundaryID));

            Iterator itr = boundaryDO.getRows("BrowserToBoundaryRel");
            // The browser IDs are collected from the relation rows' BROWSER_ID column and stored
            // as a Long list under "browsers".
            List<Long> fieldIDs = DBUtil.getColumnValuesAsList(itr, "BROWSER_ID");
            corpBoundaryMap.put("browsers", fieldIDs);

            itr = boundaryDO.getRows("ProductsToBoundaryRel");
            fieldIDs = DBUtil.getColumnValuesAsList(itr, "PRODUCT_VENDOR_ID");
            corpBoundaryMap.put("products", fieldIDs);

            // Through getDevices, this read can also delete duplicate DLP device mappings as a
            // side effect.
            corpBoundaryMap.put("devices", getDevices(null, boundaryID, null));
            corpBoundaryMap.put("networkPrinters", getNetworkPrinter(null, boundaryID));

            return corpBoundaryMap;
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[]{SOURCE_CLASS, sourceMethod, exception});
            throw exception;
        }
    }

    /**
     * Returns boundary id
     *
     * @param corpBoundaryMap
     * @return Boundary ID
     * @throws Exception
     */
    public Long addBoundary(HashMap<String, Object> corpBoundaryMap, Long customerID) throws Exception {
        final String sourceMethod = "addBoundary";
        try {
            // Listeners run only after the boundary and all its relations are written; an
            // exception jumps straight to the catch, so no event is fired.
            Long boundaryId = addUpdateBoundary(corpBoundaryMap, customerID);
            //Invoking Corporate boundary listeners after adding boundary
            CorpBoundaryEvent corpBoundaryEvent = new CorpBoundaryEvent(boundaryId, customerID);
            // The add path passes 0 to the listener handler, while updateBoundary passes 1 and
            // deleteBoundary passes 2.
            CorpBoundaryHandler.getInstance().invokeCorpBoundaryListeners(corpBoundaryEvent, 0);
            return boundaryId;
        }  catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[]{SOURCE_CLASS, sourceMethod, exception});
            throw exception;
        }
    }

    /**
     * Returns list of DLP device ID's
     * @param newDeviceBeans
     * @return List of DLP Device ID's
     * @throws Exception
     */
    public List<Long> addDeviceInstances(List<DeviceBean> newDeviceBeans, Long customerID) throws Exception {
        final String sourceMethod = "addDeviceInstances";
        // Collects the device instance IDs from the resolved maps; the lambda below can add to it
        // because the variable is never reassigned.
        List<Long> deviceIDs=new ArrayList<>();
        List<HashMap<String, Object>> devicesMap = new ArrayList<>();
        try {
            for (DeviceBean newDeviceBean : newDeviceBeans) {
                String vendorID = "";
                String productID = "";
                String serialNo = "";
                // Only the CD-ROM, disk drive and printer type IDs get a class name, and any other
                // type keeps an empty deviceName.
                String deviceTypeClass="";
                boolean dip = false;
                if(newDeviceBean.getDeviceTypeID() == DlpConstants.CDROM_TYPEID){
                    deviceTypeClass = "CDROM";
                }else if (newDeviceBean.getDeviceTypeID() == DlpConstants.DISKDRIVE_TYPEID){
                    deviceTypeClass = "DiskDrive";
                }else if (newDeviceBean.getDeviceTypeID() == DlpConstants.PRINTER_TYPEID){
                    deviceTypeClass = "Printer";
                }
                String parentInstancePath = newDeviceBean.getParentDeviceInstance();
                String deviceInstancePath = newDeviceBean.getDeviceInstancePath();
                // Vendor, product and serial are parsed from the parent instance path first, and
                // the parent is kept only when it yields both a vendor and a product ID.
                vendorID = DIPUtil.convertDIPtoVendorID(parentInstancePath);
                if (!vendorID.isEmpty()) {
                    productID = DIPUtil.convertDIPtoProductID(parentInstancePath);
                    if(!productID.isEmpty()){
                        serialNo =DIPUtil.convertDIPtoSerialNo(parentInstancePath);
                    }else{
                        // A parent path with a vendor but no product sets the fallback flag, so
                        // all three values are parsed again from the device's own path.
                        dip=true;
                    }
                }else{
                    dip=true;
                }
                if(dip){
                    // The fallback overwrites all three values, including any vendor ID already
                    // taken from the parent path.
                    vendorID = DIPUtil.convertDIPtoVendorID(deviceInstancePath);
                    productID = DIPUtil.convertDIPtoProductID(deviceInstancePath);
                    serialNo =DIPUtil.convertDIPtoSerialNo(deviceInstancePath);
                }
                HashMap<String, Object> newDeviceMap = new HashMap<>();
                // -1 stands for a device with no instance ID yet; the maps returned by
                // getDeviceIDFromDB are later read for a Long under this key.
                newDeviceMap.put("deviceInstanceID",-1L);
                newDeviceMap.put("serialNumber",serialNo);
                newDeviceMap.put("customDeviceName","");
                newDeviceMap.put("supportedDeviceID",newDeviceBean.getDeviceTypeID());
                // The fixed defaults are trustedType 0, "--" for vendor and product names, an
                // empty custom name and agentData false.
                newDeviceMap.put("trustedType",0);
                newDeviceMap.put("productHexID",productID);
                newDeviceMap.put("vendorName","--");
                newDeviceMap.put("deviceName",deviceTypeClass);
                newDeviceMap.put("vendorHexID",vendorID);
                newDeviceMap.put("productName","--");
                newDeviceMap.put("deviceInstancePath",deviceInstancePath);
                newDeviceMap.put("agentData",false);
                newDeviceMap.put("parentDeviceInstancePath",parentInstancePath);
                devicesMap.add(newDeviceMap);
            }
            // The resolved list replaces the built one, so the inserts and the returned IDs both
            // use the maps from getDeviceIDFromDB.
            devicesMap = DLPApiFactoryProvider.getDLPMetaDataApi().getDeviceIDFromDB(devicesMap, customerID);
            // The DLP device rows are inserted before the IDs are collected, so each returned ID
            // refers to a stored device.
            CorpBoundaryUtil.getInstance().addDLPDevice(devicesMap);
            devicesMap.forEach(item -> {
                deviceIDs.add((Long) item.get("deviceInstanceID"));
            });
            // The IDs come back in the order of the list returned by getDeviceIDFromDB.
            return deviceIDs;
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[]{SOURCE_CLASS, sourceMethod, exception});
            throw exception;
        }
    }

    /**
     * Returns the boundary id for a given corp boundary id
     *
     * @param corpBoundaryMap
     * @return Boundary ID
     * @throws Exception
     */
    public Long addUpdateBoundary(HashMap<String, Object> corpBoundaryMap, Long customerID) throws Exception {
        final String sourceMethod = "addUpdateBoundary";
        try {
            // Setting corp boundary object/hash map and inserting values in the corp boundary table
            Long boundaryId = CorpBoundaryUtil.getInstance().addUpdateBoundary(corpBoundaryMap);
            // The product relation is written straight from the "products" entry, before any
            // domain, browser, device or printer relation.
            CorpBoundaryUtil.getInstance().addProductRel(boundaryId, (List<Long>) corpBoundaryMap.get("products"));

            // Getting email domains list
            List<EmailDomainBean> emailDomains = (List<EmailDomainBean>) corpBoundaryMap.get("emailDomains");
            // A missing or empty email domain list skips both the domain insert and the relation
            // write.
            if (emailDomains != null && !emailDomains.isEmpty()) {
                // Setting up the email domain values
                List<Long> emailDomainIDs = new ArrayList<>();
                List<String> emailDomainVals = new ArrayList<>();
                // Entries with an ID are existing domains, and entries without one are new values;
                // for example an entry with ID 5 and another with only "a.com" give IDs [5] and
                // values ["a.com"].
                for (EmailDomainBean emailDomain : emailDomains) {
                    if (emailDomain.getEmailDomainID() != null) {
                        emailDomainIDs.add(emailDomain.getEmailDomainID());
                    } else {
                        emailDomainVals.add(emailDomain.getEmailDomainVal());
                    }
                }
                // New values are inserted under the customer, and their generated IDs are appended
                // after the existing ones before the relation is written.
                if (!emailDomainVals.isEmpty()) {
                    // Inserting new domains into the email domain table
                    emailDomainIDs.addAll(CorpBoundaryUtil.getInstance().addDLPEmailDomain(emailDomainVals, customerID));
                }
                // Inserting into boundary-to-email domain table
                CorpBoundaryUtil.getInstance().addEmailDomainRel(boundaryId, emailDomainIDs);
            }

            // Getting web domains list
            List<WebDomainBean> webDomains = (List<WebDomainBean>) corpBoundaryMap.get("webDomains");
            // Web domains follow the same split as email domains, with IDs kept for existing
            // entries and values collected for new ones.
            if (webDomains != null && !webDomains.isEmpty()) {
                // Setting up new web domain values
                List<Long> webDomainIDs = new ArrayList<>();
                List<String> webDomainVals = new ArrayList<>();
                for (WebDomainBean webDomain : webDomains) {
                    if (webDomain.getWebDomainID() != null) {
                        webDomainIDs.add(webDomain.getWebDomainID());
                    } else {
                        webDomainVals.add(webDomain.getWebdomainVal());
                    }
                }
                // Only new web domain values are inserted; the relation then links the existing
                // IDs together with the newly generated ones.
                if (!webDomainVals.isEmpty()) {
                    // Inserting new domains into the web domain table
                    webDomainIDs.addAll(CorpBoundaryUtil.getInstance().addDLPWebDomain(webDomainVals, customerID));
                }
                // Inserting into boundary-to-web domain relation table
                CorpBoundaryUtil.getInstance().addWebDomainRel(boundaryId, webDomainIDs);
            }
            //Add Browser Rel
            List<Long> browserIDs = (List<Long>) corpBoundaryMap.get("browsers");
            // The browser list is read without a null check, so the map must carry a "browsers"
            // entry; an empty list writes no browser relation.
            if (!browserIDs.isEmpty()) {
                CorpBoundaryUtil.getInstance().addBrowserRel(boundaryId, browserIDs);
            }
            //Get Devices
            List<DeviceBean> devices = (List<DeviceBean>) corpBoundaryMap.get("devices");
            List<DeviceBean> newDevices = new ArrayList<>();
            // Devices without an instance ID are new, so they are registered through
            // addDeviceInstances before being linked.
            if (devices != null && !devices.isEmpty()) {
                // Setup new device values
                List<Long> deviceIDs = new ArrayList<>();
                for (DeviceBean deviceBean : devices) {
                    Long deviceId = deviceBean.getDeviceInstanceID();
                    if (deviceId != null) {
                        deviceIDs.add(deviceId);
                    } else {
                        newDevices.add(deviceBean);
                    }
                }
                // Any new devices, possibly none, are registered, and their IDs are appended after
                // those of the existing devices.
                if (!devices.isEmpty()) {
                    // Inserting new devices
                    deviceIDs.addAll(addDeviceInstances(newDevices, customerID));
                }
                // One relation call links every device ID, existing and new, to the boundary.
                CorpBoundaryUtil.getInstance().addDeviceRel(boundaryId, deviceIDs);
            }
            // Get Network Printers
            List<NetworkPrinterBean> networkPrinters = (List<NetworkPrinterBean>) corpBoundaryMap.get("networkPrinters");
            // Network printers are split the same way, with existing entries kept by ID and new
            // ones by name.
            if (networkPrinters != null && !networkPrinters.isEmpty()) {
                // Setup new network printers
                List<Long> printerIDs = new ArrayList<>();
                List<String> printerNames = new ArrayList<>();
                for (NetworkPrinterBean printer : networkPrinters) {
                    if (printer.getPrinterID() != null) {
                        printerIDs.add(printer.getPrinterID());
                    } else {
                        printerNames.add(printer.getPrinterName());
                    }
                }
                // New printer names are inserted under the customer, and their generated IDs are
                // added to the list that is linked.
                if (!printerNames.isEmpty()) {
                    // Inserting new printers to network printer table
                    printerIDs.addAll(CorpBoundaryUtil.getInstance().addDLPNetworkPrinter(printerNames, customerID));
                }
                // Inserting into boundary-to-network printer relation table
                CorpBoundaryUtil.getInstance().addNetworkPrinterRel(boundaryId, printerIDs);
            }
            // The returned ID comes from CorpBoundaryUtil.addUpdateBoundary, and both add and
            // update use it to build their listener event.
            return boundaryId;
        }  catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[]{SOURCE_CLASS, sourceMethod, exception});
            throw exception;
        }
    }

    /**
     * Function to update a boundary id for a given corp boundary id
     *
     * @param corpBoundaryMap
     * @return Boundary ID
     * @throws Exception
     */
    public Long updateBoundary(HashMap<String, Object> corpBoundaryMap, Long customerID) throws Exception {
        final String sourceMethod = "updateBoundary";
        try {
            // Deleting old relation before adding a new one
            Long boundaryId = (Long) corpBoundaryMap.get("boundaryID");
            // Delete relation for all the objects mapped with the given boundary id
            DlpCommonUtil.getInstance().deleteRecord("EmailDomainToBoundaryRel", "BOUNDARY_ID", boundaryId);
            DlpCommonUtil.getInstance().deleteRecord("DeviceToBoundaryRel", "BOUNDARY_ID", boundaryId);
            DlpCommonUtil.getInstance().deleteRecord("ProductsToBoundaryRel", "BOUNDARY_ID", boundaryId);
            DlpCommonUtil.getInstance().deleteRecord("WebDomainsToBoundaryRel", "BOUNDARY_ID", boundaryId);
            DlpCommonUtil.getInstance().deleteRecord("PrinterToBoundaryRel", "BOUNDARY_ID", boundaryId);
            DlpCommonUtil.getInstance().deleteRecord("BrowserToBoundaryRel", "BOUNDARY_ID", boundaryId);

            // Invoking add boundary since all the old relations are deleted
            boundaryId = addUpdateBoundary(corpBoundaryMap, customerID);
            CorpBoundaryEvent corpBoundaryEvent = new CorpBoundaryEvent(boundaryId, customerID);
            // The update event uses 1, which separates it from add (0) and delete (2) for the same
            // handler.
            CorpBoundaryHandler.getInstance().invokeCorpBoundaryListeners(corpBoundaryEvent, 1);
            return boundaryId;
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[]{SOURCE_CLASS, sourceMethod, exception});
            throw exception;
        }
    }

    /**
     * Function to delete a boundary for the given boundary id
     *
     * @param boundaryID
     * @throws DataAccessException
     */
    public void deleteBoundary(Long boundaryID, Long customerID) throws DataAccessException {
        final String sourceMethod = "deleteBoundary";
        try {
            // Deleting the boundary record
            DlpCommonUtil.getInstance().deleteRecord("CorporateBoundary", "BOUNDARY_ID", boundaryID);
            // Invoking corporate boundary listeners
            CorpBoundaryEvent corpBoundaryEvent = new CorpBoundaryEvent(boundaryID, customerID);
            CorpBoundaryHandler.getInstance().invokeCorpBoundaryListeners(corpBoundaryEvent, 2);
            // The catch can rethrow the caught Exception under the narrower throws clause because
            // the try body throws no other checked exception.
            return;
        }  catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[]{SOURCE_CLASS, sourceMethod, exception});
            throw exception;
        }
    }

    /**
     * Returns a list containing the boundary value id's
     *
     * @param boundaryType
     * @param boundaryValueIDs
     * @param boundaryID
     * @return List of id's
     */
    public List<Long> removeRedundantBoundary(Long boundaryType, List<Long> boundaryValueIDs, Long boundaryID) throws Exception {
        final String sourceMethod = "removeRedundantBoundary";
        try {
            // Loads the full boundary, which also runs getDevices and its duplicate mapping
            // cleanup.
            HashMap<String, Object> corpBoundaryMap = getBoundary(boundaryID);
            // Each boundary type selects one list from the map and removes from the given IDs
            // every ID already linked to the boundary; for example, IDs [1,2,3] against linked web
            // domains 2 and 4 leave [1,3].
            if (boundaryType.equals(DlpFalsePositiveConstants.CB_WEB_DOMAIN_ID)) {
                List<WebDomainBean> webDomainBeanList = (List<WebDomainBean>)corpBoundaryMap.get("webDomains");
                // removeAll changes the caller's list in place, so it must be mutable, and the
                // returned list is that same object.
                boundaryValueIDs.removeAll(webDomainBeanList.stream().filter(t -> boundaryValueIDs.contains(t.getWebDomainID())).map(WebDomainBean::getWebDomainID).collect(Collectors.toList()));
                } else if (boundaryType.equals(DlpFalsePositiveConstants.CB_DEVICE_ID)) {
                // Device IDs are compared with each linked device's instance ID.
                List<DeviceBean> deviceBeanList = (List<DeviceBean>)corpBoundaryMap.get("devices");
                // The device branches match against the device instance ID of each linked device.
                boundaryValueIDs.removeAll(deviceBeanList.stream().filter(t -> boundaryValueIDs.contains(t.getDeviceInstanceID())).map(DeviceBean::getDeviceInstanceID).collect(Collectors.toList()));
            }else if (boundaryType.equals(DlpFalsePositiveConstants.CB_USB_PRINTER_ID)) {
                // USB printers are checked against the same device list as other devices, since
                // getBoundary stores them there too.
                List<DeviceBean> deviceBeanList = (List<DeviceBean>)corpBoundaryMap.get("devices");
                boundaryValueIDs.removeAll(deviceBeanList.stream().filter(t -> boundaryValueIDs.contains(t.getDeviceInstanceID())).map(DeviceBean::getDeviceInstanceID).collect(Collectors.toList()));
            }else if (boundaryType.equals(DlpFalsePositiveConstants.CB_EMAIL_ID)) {
                List<EmailDomainBean> emailDomainBeanList = (List<EmailDomainBean>)corpBoundaryMap.get("emailDomains");
                // Email domain IDs are compared with the ID of each linked email domain bean.
                boundaryValueIDs.removeAll(emailDomainBeanList.stream().filter(t -> boundaryValueIDs.contains(t.getEmailDomainID())).map(EmailDomainBean::getEmailDomainID).collect(Collectors.toList()));
            }else if (boundaryType.equals(DlpFalsePositiveConstants.CB_NET_PRINTER_ID)) {
                List<NetworkPrinterBean> networkPrinterBeanList = (List<NetworkPrinterBean>)corpBoundaryMap.get("networkPrinters");
                // Network printer IDs are compared with the printer ID of each linked printer
                // bean.
                boundaryValueIDs.removeAll(networkPrinterBeanList.stream().filter(t -> boundaryValueIDs.contains(t.getPrinterID())).map(NetworkPrinterBean::getPrinterID).collect(Collectors.toList()));
            }
            // For any other boundary type, the list comes back unchanged.
            return boundaryValueIDs;
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[]{SOURCE_CLASS, sourceMethod, exception});
            throw exception;
        }
    }

    public boolean isPredefinedProduct(String productName){
        // Exact, case-sensitive matching: only "Microsoft Outlook" or a name in BROWSERS_NAME_LIST
        // counts as predefined.
        return (productName.equals("Microsoft Outlook") || DlpConstants.BROWSERS_NAME_LIST.contains(productName));
    }
}
