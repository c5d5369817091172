/*
 * Builds the DlpNetworkBoundaryReport query from scratch, not from the base query, listing
 * corporate-boundary values with their custom-group counts. The boundaryCategoryFilter parameter
 * picks the source table and value column: email domains, web domains, products, network printers,
 * or, for usbPrinters and devices, DLPDevices joined to the DCM table. Each branch inner-joins a
 * count table from DlpWebClientUtil, so only values with a count row are listed. The shared tail
 * selects the value as VALUE and the count as CGCOUNT. Any other view name returns null.
 */
package com.me.smp.dlp.core.webclient.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.sym.webclient.common.DCViewRetrieverAction;
import com.me.dc.server.factory.DCMApiFactoryProvider;
import com.me.smp.dlp.core.constants.DlpConstants;
import com.me.smp.dlp.core.util.DlpWebClientUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class DlpNetworkBoundaryReportAction extends DCViewRetrieverAction {
    private static final Logger LOGGER = Logger.getLogger("DataLossPreventionLogger");

    @Override
    protected SelectQuery fetchAndCacheSelectQuery(ViewContext viewContext) throws Exception {
        SelectQuery selectQuery = null;
        String viewName = viewContext.getUniqueId();
         HttpServletRequest request = viewContext.getRequest();
        try{
         if (viewName.equals("DlpNetworkBoundaryReport")) {
             Column valueColumn = null;
             Column cgCountColumn= null;
             DerivedTable cgCountTable = null;
             // If the parameter is missing, the equals call below throws, and the catch logs it
             // and null is returned. An unknown value leaves both selectQuery and valueColumn
             // null, so the shared tail throws and null is returned as well.
             String categoryFilter = request.getParameter("boundaryCategoryFilter");
             if(categoryFilter.equals("emailDomains"))
             {
                 selectQuery = new SelectQueryImpl(Table.getTable("DLPEmailDomains"));
                 valueColumn = new Column("DLPEmailDomains", "EMAIL_DOMAIN");
                 cgCountTable = DlpWebClientUtil.getInstance().getGCcountForCorpBoundaryCategory("emailDomains");
                 selectQuery.addJoin(new Join(Table.getTable("DLPEmailDomains"),cgCountTable ,new String[] { "EMAIL_DOMAIN_ID" }, new String[] { "EMAIL_DOMAIN_ID" },Join.INNER_JOIN));
             }else if(categoryFilter.equals("webDomains"))
             {
                 selectQuery = new SelectQueryImpl(Table.getTable("DLPWebDomains"));
                 valueColumn = new Column("DLPWebDomains", "WEB_DOMAIN_VAL");
                 cgCountTable = DlpWebClientUtil.getInstance().getGCcountForCorpBoundaryCategory("webDomains");
                 // Here the count table's key is DLP_WEB_DOMAIN_ID, while the domain table's is
                 // WEB_DOMAIN_ID. The other branches use the same key name on both sides.
                 selectQuery.addJoin(new Join(Table.getTable("DLPWebDomains"),cgCountTable ,new String[] { "WEB_DOMAIN_ID" }, new String[] { "DLP_WEB_DOMAIN_ID" },Join.INNER_JOIN));
             }else if(categoryFilter.equals("products"))
             {
                 selectQuery = new SelectQueryImpl(Table.getTable("ACPProductDetails"));
                 valueColumn = new Column("ACPProductDetails", "PRODUCT_NAME");
                 cgCountTable = DlpWebClientUtil.getInstance().getGCcountForCorpBoundaryCategory("products");
                 selectQuery.addJoin(new Join(Table.getTable("ACPProductDetails"),cgCountTable ,new String[] { "PRODUCT_ID" }, new String[] { "PRODUCT_ID" },Join.INNER_JOIN));
             }else if(categoryFilter.equals("networkPrinters"))
             {
                 selectQuery = new SelectQueryImpl(Table.getTable("DLPNetworkPrinters"));
                 valueColumn = new Column("DLPNetworkPrinters", "PRINTER_NAME");
                 cgCountTable = DlpWebClientUtil.getInstance().getGCcountForCorpBoundaryCategory("networkPrinters");
                 selectQuery.addJoin(new Join(Table.getTable("DLPNetworkPrinters"),cgCountTable ,new String[] { "PRINTER_ID" }, new String[] { "PRINTER_ID" },Join.INNER_JOIN));
             }else if(categoryFilter.equals("usbPrinters")|| categoryFilter.equals("devices"))
             {
                 // The DCM table and its column names come from the DCM metadata API at run time,
                 // so the device columns below are looked up by key rather than written as fixed
                 // names.
                 DerivedTable dcmTable = DCMApiFactoryProvider.getDCMMetaDataApi().getDCMTable();
                 HashMap columnNames = DCMApiFactoryProvider.getDCMMetaDataApi().getDCMTableColumn();
                 String deviceInstancePath =columnNames.get("deviceInstancePath").toString();
                 String deviceTypeID = columnNames.get("deviceTypeID").toString();
                 String deviceInstanceID = columnNames.get("deviceInstanceID").toString();
                 String deviceInstanceDetailsTypeID = columnNames.get("deviceInstanceDetailsTypeID").toString();

                 selectQuery = new SelectQueryImpl(Table.getTable("DLPDevices"));
                 // Columns of the DCM derived table are referenced under the name dcmTable
                 // throughout this branch.
                 valueColumn = new Column("dcmTable", deviceInstancePath);
                 // A LEFT join keeps DLPDevices rows with no DCM match; their criteria then rely
                 // on DLPDevices.
                 selectQuery.addJoin(new Join(Table.getTable("DLPDevices"),dcmTable ,new String[] { "DEVICE_INSTANCE_ID" }, new String[] { deviceInstanceID },Join.LEFT_JOIN));
                 Criteria criteria = null;
                 // Each device category matches its type either in the DCM data or in
                 // DLPDevices.
                 if(categoryFilter.equals("usbPrinters"))
                 {
                     criteria = new Criteria(Column.getColumn("dcmTable", deviceInstanceDetailsTypeID),  DlpConstants.PRINTER_TYPEID, QueryConstants.EQUAL);
                     criteria = criteria.or(new Criteria(Column.getColumn("DLPDevices", "DEVICE_TYPE_ID"),  DlpConstants.PRINTER_TYPEID, QueryConstants.EQUAL));
                 }
                 else if(categoryFilter.equals("devices")){
                     List<Long> typeIDs = new ArrayList<Long>();
                     typeIDs.add(DlpConstants.CDROM_TYPEID);
                     typeIDs.add(DlpConstants.DISKDRIVE_TYPEID);
                     // Both type IDs are matched with IN, against the DCM type column or
                     // DLPDevices.DEVICE_TYPE_ID.
                     criteria = new Criteria(Column.getColumn("dcmTable", deviceTypeID),  typeIDs.toArray(), QueryConstants.IN);
                     criteria = criteria.or(new Criteria(Column.getColumn("DLPDevices", "DEVICE_TYPE_ID"),  typeIDs.toArray(), QueryConstants.IN));
                 }
                 // Only the device branches set a WHERE criterion. The other categories list every
                 // row that survives their join.
                 selectQuery.setCriteria(criteria);
                 cgCountTable = DlpWebClientUtil.getInstance().getGCcountForCorpBoundaryCategory("usbPrinters");
                 // Here the count table is joined on the DCM instance-ID column, not on
                 // DLPDevices.
                 selectQuery.addJoin(new Join(Table.getTable("dcmTable"),cgCountTable ,new String[] {deviceInstanceID }, new String[] { "DEVICE_INSTANCE_ID" },Join.INNER_JOIN));
             }

             // Every branch's count table is read under the name cgCountTable. If an exception
             // happens after selectQuery is assigned, the catch returns that partly built query.
             cgCountColumn = new Column("cgCountTable", "CGCOUNT","CGCOUNT");
             valueColumn.setColumnAlias("VALUE");
             selectQuery.addSelectColumn(valueColumn);
             selectQuery.addSelectColumn(cgCountColumn);
             }
           }catch(Exception ex){
             LOGGER.log(Level.WARNING,"DlpNetworkBoundaryReportAction : fetchAndCacheSelectQuery : Exception :", ex);
           }
        return selectQuery;
    }
    
}
