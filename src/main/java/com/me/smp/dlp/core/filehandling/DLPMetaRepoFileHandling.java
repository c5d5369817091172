/*
 * Keeps the DLPMetaRepository table, whose rows hold a file name, group, customer, version and
 * folder path, and publishes it as a JSON file for the agents. Updates load the repository rows
 * once, insert or update them in memory, and write them back in a single persistence call.
 * Publishing writes the JSON that AgentJsonService builds to the global resource folder, refreshes
 * the master repository entry, and then regenerates master metadata for each requested customer.
 * The instance holds no state apart from the shared singleton reference.
 */
package com.me.smp.dlp.core.filehandling;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.util.DCMetaDataUtil;
import com.me.dc.server.factory.SoMApiFactoryProvider;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.smp.dlp.api.v1.service.AgentJsonService;
import com.me.smp.dlp.core.constants.DlpConstants;
import com.me.smp.dlp.core.util.DlpCommonUtil;

import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

public class DLPMetaRepoFileHandling {
    
    private static DLPMetaRepoFileHandling dlpMetaRepoFileHandling = null;
    private static final Logger LOGGER = Logger.getLogger("DataLossPreventionLogger");
    private static final String SOURCE_CLASS = DLPMetaRepoFileHandling.class.getName();

    public static DLPMetaRepoFileHandling getInstance() {
        if(dlpMetaRepoFileHandling == null) {
            dlpMetaRepoFileHandling = new DLPMetaRepoFileHandling();
        }
        return dlpMetaRepoFileHandling;
    }
    
    /**
     * fileDetailsMap maps customer ID to (file location → version), and only the last path element
     * is kept, so client-data/dlp-global-resources/KeywordFiles/a.txt is stored as a.txt. Any
     * group other than fingerprint or keyword leaves METADATA_FILE_PATH null.
     */
    public void updateDlpMetaRepoData(Integer metaDataGroupId, HashMap<Long, HashMap<String, Long>> fileDetailsMap) throws Exception {
        LOGGER.log(Level.INFO,"updateDlpMetaRepoData method invoked");
        // The rows are fetched once so that all lookups and changes below work on this in-memory
        // data object.
        final DataObject dlpMetaDataRepoDO = DlpCommonUtil.getInstance().getRecord("DLPMetaRepository", null, null);
        String metaDataFilePath = null;
        
        //Finding the metadata folder path according to metadata id:
        if(metaDataGroupId == DlpConstants.FINGERPRINT_GROUP_ID){
            metaDataFilePath = DLPMetaDataUtil.getInstance().getGlobalFingerprintFileLocation();
        }
        else if(metaDataGroupId == DlpConstants.KEYWORD_GROUP_ID){
            metaDataFilePath = DLPMetaDataUtil.getInstance().getGlobalKeyWordFileLocation();
        }
        
        //Insert or update one repository row per customer and file
        for(final Map.Entry<Long, HashMap<String, Long>> customerEntry : fileDetailsMap.entrySet()){
            final Long customerID = customerEntry.getKey();
            for(final Map.Entry<String, Long> fileEntry : customerEntry.getValue().entrySet()){
                final String fileName = Paths.get(fileEntry.getKey()).getFileName().toString();
                // A row is identified by file name, group and customer together, so the same file
                // name can exist once for each customer and group.
                Criteria metaRepoCriteria = new Criteria( new Column("DLPMetaRepository", "METADATA_FILE_NAME"), fileName, 0).and(
                    new Column("DLPMetaRepository", "METADATA_GROUP_ID"), metaDataGroupId, 0);
                metaRepoCriteria = metaRepoCriteria.and(new Column("DLPMetaRepository", "CUSTOMER_ID"), customerID, 0);
                
                Row metaRepoRow = dlpMetaDataRepoDO.getRow("DLPMetaRepository", metaRepoCriteria);
                // New rows are only added to the data object here; continue skips the update
                // branch below.
                if(metaRepoRow == null) {
                    //insert flow:
                    metaRepoRow = new Row("DLPMetaRepository");
                    metaRepoRow.set("METADATA_FILE_PATH", metaDataFilePath);
                    metaRepoRow.set("METADATA_FILE_NAME", fileName);
                    metaRepoRow.set("METADATA_VERSION", fileEntry.getValue());
                    metaRepoRow.set("METADATA_GROUP_ID", metaDataGroupId);
                    metaRepoRow.set("CUSTOMER_ID", customerID);
                    dlpMetaDataRepoDO.addRow(metaRepoRow);
                    continue;
                }
                //updateflow:
                final Row metaDataRow = metaRepoRow;
                // The update rewrites every column, including the three that were used to find the
                // row; only the path and version can actually change.
                metaDataRow.set("METADATA_FILE_PATH", metaDataFilePath);
                metaDataRow.set("METADATA_FILE_NAME", fileName);
                metaDataRow.set("METADATA_VERSION", fileEntry.getValue());
                metaDataRow.set("METADATA_GROUP_ID", metaDataGroupId);
                metaDataRow.set("CUSTOMER_ID", customerID);
                dlpMetaDataRepoDO.updateRow(metaDataRow);
            }
        }
        // Nothing reaches the database before this single call, which writes both the inserts and
        // the updates.
        SyMUtil.getPersistence().update(dlpMetaDataRepoDO);
    }
    
    /**
     * Requires a matching row and throws "No data found" otherwise; if several rows match, only
     * the first row's DLP_META_ID is deleted.
     */
    public void deleteDlpMetaRepoData(Integer metaDataGroupId, String fileName, Long customerID) throws Exception {
        LOGGER.log(Level.INFO,"deleteDlpMetaRepoData method invoked");
        DataObject dlpMetaDataRepoDO = getDlpMetaDataRepoDO(metaDataGroupId, fileName, customerID);
        if( ! dlpMetaDataRepoDO.isEmpty()){
            DlpCommonUtil.getInstance().deleteRecord("DLPMetaRepository", "DLP_META_ID", dlpMetaDataRepoDO.getRow("DLPMetaRepository").get("DLP_META_ID"));
        }
        else{
            throw new Exception("No data found");
        }
    }
    
    /**
     * A null ID means every customer from CustomerInfoUtil, otherwise a one-element list. Unlike
     * the list overload, this method logs failures instead of throwing them.
     */
    public void generateDLPGlobalMetaRepoJSON(Long customerId) {
        try {
            List<Long> customerIdList = null;
            if(customerId == null){
                customerIdList = CustomerInfoUtil.getInstance().getCustomerIdList();
            }
            else{
                customerIdList = new ArrayList<Long>();
                customerIdList.add(customerId);
            }
            generateDLPGlobalMetaRepoJSON(customerIdList);
        }
        catch (Exception exception) {
            DLPMetaRepoFileHandling.LOGGER.log(Level.SEVERE, "{0} Exception while creating DLP Meta Repo JSON File {1}", new Object[] { DLPMetaRepoFileHandling.SOURCE_CLASS, exception });
        }
    }
    
    public void generateDLPGlobalMetaRepoJSON(List<Long> customerIdList) throws Exception {
        try {
            // Resolves to
            // <install>/webapps/DesktopCentral/client-data/dlp-global-resources/dlp-meta-repo.json,
            // the same name as DLP_META_REPOSITORY_FILE_NAME.
            final String dlpGlobalResourceFile = SyMUtil.getInstallationDir() + File.separator + "webapps" + File.separator + "DesktopCentral" + File.separator + DLPMetaDataUtil.getInstance().getJsonPathForDlpGlobalResource() + File.separator + "dlp-meta-repo.json";
            final JSONArray jsonArray = AgentJsonService.getInstance().getDLPMetaRepoJson();
            // The file is overwritten with the JSON encoded in the platform default charset.
            ApiFactoryProvider.getFileAccessAPI().writeFile(dlpGlobalResourceFile, jsonArray.toString().getBytes());
            SoMApiFactoryProvider.getDcMetaDataAPI().addOrUpdateMasterRepositoryForAllCustomers("dlp-global-resource-meta", null, null, DCMetaDataUtil.DS_CUSTOMER_WISE_DATA);
            // Per-customer metadata is regenerated only after the file and the master repository
            // are updated; an empty list stops after those two steps.
            for (final Long customerId : customerIdList) {
                SoMApiFactoryProvider.getDcMetaDataAPI().generateMasterMetaData(customerId);
            }
        }
        catch (Exception ex) {
            // Rethrows unchanged, so the caller receives the original exception.
            throw ex;
        }
    }
    /**
     * Fetches the rows matching one file name, group and customer ID; deleteDlpMetaRepoData relies
     * on an empty result meaning that no such row exists.
     */
    private DataObject getDlpMetaDataRepoDO(Integer metaDataGroupId, String fileName, Long customerID) throws Exception {
        Criteria metaDataQueryCriteria = null;
        try {   
            metaDataQueryCriteria = new Criteria(
                new Column("DLPMetaRepository", "METADATA_FILE_NAME"), fileName, 0);
            
            metaDataQueryCriteria = metaDataQueryCriteria.and(new Column("DLPMetaRepository", "METADATA_GROUP_ID"), metaDataGroupId, 0);
            metaDataQueryCriteria = metaDataQueryCriteria.and(new Column("DLPMetaRepository", "CUSTOMER_ID"), customerID, 0);
            
        } catch (Exception exception) {
             LOGGER.log(Level.SEVERE, "Exception occurred while processing method : getDlpMetaDataRepoDO ::  {0} {1}", new Object[]{SOURCE_CLASS,exception});
        }
        DataObject dlpMetaDataRepoDO = SyMUtil.getPersistence().get("DLPMetaRepository", metaDataQueryCriteria);
        return dlpMetaDataRepoDO;
    }
}
