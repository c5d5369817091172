/*
 * Keeps DLP server state in step with the add-on. It stores SHA-256 checksum rows keyed by
 * download URL and grants or revokes the three DLP role names in AaaAuthorizedRole. It also
 * switches the schedulers listed in two conf property files on or off, writes a per-customer
 * DLP_ADDON_ENABLED flag from the EndpointDLP agent record, and toggles agent menu and scan
 * settings. Callers use the single instance from getInstance. Most operations log failures instead
 * of throwing; getCheckSumDO passes DataAccessException to its caller.
 */
package com.me.smp.dlp.core.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.util.AgentSettingsUtil;
import com.adventnet.sym.server.util.ChecksumUtil;
import com.manageengine.service.MEAgentHandler;
import com.me.dc.server.factory.SoMApiFactoryProvider;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.csv.CustomerParamsHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class DlpLicenseUtill {

    /**
     * Created on the first getInstance call and returned by every later call.
     */
    private static DlpLicenseUtill dlpLicenseUtill;

    private static final Logger LOGGER = Logger.getLogger("DataLossPreventionLogger");
    /**
     * Used only as the first field of the role-mapping and role-removal error messages.
     */
    private static final String SOURCE_CLASS =  DlpParamUtil.class.getName();
    /**
     * Table and column names shared by the checksum lookup and the row read in
     * checkAndSetCheckSumValueTable.
     */
    public static final String CHECKSUM_TABLE = "ChecksumValues";
    public static final String CHECKSUM_ID = "CHECKSUM_ID"; 
    public static final String DOWNLOAD_URL = "DOWNLOAD_URL";

    public static DlpLicenseUtill getInstance() {
        if (dlpLicenseUtill == null) {
            dlpLicenseUtill = new DlpLicenseUtill();
        }
        return dlpLicenseUtill;
    }

    /*
     * To find the checksumvalues table for update our insert the values based on the url.
     */
    private void checkAndSetCheckSumValueTable(String downloadURL){
        try {
            // When rows exist for the URL, the first row's CHECKSUM_ID is passed so ChecksumUtil
            // updates that row. When none exist, null is passed so a new row is added.
            DataObject checkSumDo = getCheckSumDO(downloadURL);
            if(!checkSumDo.isEmpty()){
                Row checkSumRow = checkSumDo.getRow(CHECKSUM_TABLE);
                // If the lookup was non-empty but getRow finds no row, checkSumDo keeps the lookup
                // result, so no update runs and the failure check below does not fire.
                if(checkSumRow != null){
                    Long checkSuMID = (Long)checkSumRow.get(CHECKSUM_ID);
                    LOGGER.log(Level.INFO, "{0} Updating Check Sum Value with CheckSuMID  {1}", new Object[]{downloadURL, checkSuMID});
                    checkSumDo = ChecksumUtil.getInstance().addOrUpdateSHA256CheckSumValues(checkSuMID, downloadURL, downloadURL);
                }
            }else{
                LOGGER.log(Level.INFO,"Adding Check Sum Value with CheckSuMID {0}",downloadURL);
                checkSumDo = ChecksumUtil.getInstance().addOrUpdateSHA256CheckSumValues(null, downloadURL, downloadURL);
            }
            // A null or empty result from ChecksumUtil is logged as a failed update. Exceptions
            // from the lookup or update are logged and swallowed, so the caller never sees them.
            if(checkSumDo == null || checkSumDo.isEmpty()){
                LOGGER.log(Level.SEVERE,"Check sum value updation failed. {0}", downloadURL);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE,"Exception in check sum value updation. {0}", ex);
        }
    }

    /*
     * Used to get the checksumd value
     */
    public DataObject getCheckSumDO(String downloadURL) throws DataAccessException{
        // Only backslashes are rewritten, so C:\dir\agent.exe is matched as C:/dir/agent.exe. The
        // URL must be non-null or replace throws.
        downloadURL = downloadURL.replace('\\', '/'); //normalize path separators
        final Criteria criteria = new Criteria(new Column(CHECKSUM_TABLE, DOWNLOAD_URL), downloadURL, QueryConstants.EQUAL, false); //No I18N
        final SelectQuery query = new SelectQueryImpl(Table.getTable(CHECKSUM_TABLE));
        query.setCriteria(criteria);
        query.addSelectColumn(new Column(CHECKSUM_TABLE, "*")); //NO I18N
        // Returns every column of every matching row; an empty DataObject means no checksum is
        // recorded for that URL.
        final DataObject checksum_DO = DataAccess.get(query);
        return checksum_DO;
    }

    // to get the DLP Roles
    public List<String> getDlpRoles(){
        // A fresh list is built on each call, so a caller may change it without affecting others.
        // Both role methods match these three names against AaaRole.NAME.
        List<String> DlpRoles = new ArrayList();
        DlpRoles.add("DLP_Write");
        DlpRoles.add("DLP_Read");
        DlpRoles.add("DLP_Admin");
        return DlpRoles;
    }

    // DLP- admin mapping table
    public void mapDLPRolesToAdmin(){
        String sourceMethod = "mapDLPRolesToAdmin";
        try{
            List<Long> adminUserIds = DMUserHandler.getAdminRoleUserIds();
            List<String> DlpRoles = getDlpRoles();

            // Finds existing grants of any DLP role to any admin account by joining AaaRole to
            // AaaAuthorizedRole on ROLE_ID and filtering on both tables.
            SelectQuery query = new SelectQueryImpl(Table.getTable("AaaRole"));
            Join join = new Join("AaaRole", "AaaAuthorizedRole", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, 2);
            Criteria criteria = new Criteria(Column.getColumn("AaaRole", "NAME"), DlpRoles.toArray(), QueryConstants.IN);
            criteria = criteria.and(new Criteria(Column.getColumn("AaaAuthorizedRole", "ACCOUNT_ID"), adminUserIds.toArray(), QueryConstants.IN));
            query.addJoin(join);
            query.setCriteria(criteria);
            query.addSelectColumn(Column.getColumn("AaaRole", "*"));
            DataObject aaaroleDO = SyMUtil.getPersistence().get(query);
            DataObject resultDO = SyMUtil.getPersistence().constructDataObject();

            // Rows are built only when no admin holds any DLP role; if even one such pair exists,
            // nothing is added for anyone. Otherwise every admin gets every resolved role id, e.g.
            // 2 admins and 3 roles give 6 rows.
            if(aaaroleDO.isEmpty()){
                List<Long> aaaRoleIDs = DMUserHandler.getRoleIdsFromRoleName(DlpRoles);
                for(Long adminID : adminUserIds){
                    for(Long aaaRoleID : aaaRoleIDs){
                        Row aaaauthorizedRow = new Row("AaaAuthorizedRole");
                        aaaauthorizedRow.set("ROLE_ID", aaaRoleID);
                        aaaauthorizedRow.set("ACCOUNT_ID", adminID);
                        resultDO.addRow(aaaauthorizedRow);
                    }
                }
            }
            // Skips the write when nothing was built, which also happens when there are no admins
            // or no role ids.
            if(!resultDO.isEmpty()){
                SyMUtil.getPersistence().update(resultDO);
            }

        }catch(Exception ex){
            LOGGER.log(Level.SEVERE,"{0} : {1} . Exception while mapping DLP roles to AAAAUTHORIZEDROLES",new Object[]{SOURCE_CLASS,sourceMethod});
        }
    }

    // Remove the DLP roles from AaaAuthorizedRole table.
    public void removeDLPRolesFromAdmin(){
        String sourceMethod = "removeDLPRolesFromAdmin";
        try{
            List<String> DlpRoles = getDlpRoles();
            List<Long> aaaRoleIDs = DMUserHandler.getRoleIdsFromRoleName(DlpRoles);
            if(!aaaRoleIDs.isEmpty()){
                // Deletes by ROLE_ID alone, so the DLP roles are removed from every account, not
                // only admins. No delete is issued when no role ids resolve.
                Criteria delCrit = new Criteria(Column.getColumn("AaaAuthorizedRole", "ROLE_ID"), aaaRoleIDs.toArray(), QueryConstants.IN);
                DeleteQuery deleteQuery = new DeleteQueryImpl("AaaAuthorizedRole");
                deleteQuery.setCriteria(delCrit);
                SyMUtil.getPersistence().delete(deleteQuery);
            }
        }catch(Exception ex){
            LOGGER.log(Level.SEVERE,"{0} : {1} . Exception while deleting DLP roles from AAAAUTHORIZEDROLES",new Object[]{SOURCE_CLASS,sourceMethod});
        }
    }

    /**
     * To activate/deactivation the schedulers for DLP
     *
     * @param dcStatus whether the schedulers are activate/deactivation
     */
    public void changeSchedulerStatusForDLP(boolean dcStatus) {
        Properties tasksList = new Properties();
        try {
            // Keys of the first file are workflow task names, each expanded into its schedule
            // names by changeSchedulerState. Property values are never read.
            String taskFilePath = new java.io.File(ApiFactoryProvider.getUtilAccessAPI().getServerHome()).getCanonicalPath();
            taskFilePath = taskFilePath + File.separator + "conf" + File.separator + "dlp_Unused_Scheduletasks.properties";
            File f = new File(taskFilePath);
            // A missing first file ends the method before the second file is read, so no scheduler
            // state changes at all.
            if (!f.exists()) {
                LOGGER.log(Level.INFO, "File does not exist at path : {0}\n SCHEDULER STATUS NOT CHANGED", taskFilePath);
                return;
            }
            tasksList.load(new FileInputStream(taskFilePath));
            for (String key : tasksList.stringPropertyNames()) {
                changeSchedulerState(key, dcStatus);
            }
            taskFilePath = new java.io.File(ApiFactoryProvider.getUtilAccessAPI().getServerHome()).getCanonicalPath();
            taskFilePath = taskFilePath + File.separator + "conf" + File.separator + "dlp_Unused_Schedules.properties";
            f = new File(taskFilePath);
            if (!f.exists()) {
                LOGGER.log(Level.INFO, "File does not exist at path : {0}\n SCHEDULER STATUS NOT CHANGED", taskFilePath);
                return;
            }
            // Cleared so keys from the first file are not applied again as plain schedule names.
            tasksList.clear();
            tasksList.load(new FileInputStream(taskFilePath));
            for (String key : tasksList.stringPropertyNames()) {
                // Keys of the second file are schedule names, each set directly to dcStatus.
                ApiFactoryProvider.getSchedulerAPI().setSchedulerState(dcStatus, key);
            }
        } 
        catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while changeSchedulerStatusForDLP method ", ex);
        }
    }

    private void changeSchedulerState(String taskName, boolean dcStatus) {
        // Every schedule attached to the workflow gets the same state. Any exception here reaches
        // the catch in changeSchedulerStatusForDLP and stops the remaining keys.
        List schedulerList = ApiFactoryProvider.getSchedulerAPI().getScheduleNamesForWorkflow(taskName);
        LOGGER.log(Level.SEVERE, "SuspendScheduler invoked.. taskName->{0}, scheduler list-{1} ", new Object[]{taskName, schedulerList});
        Iterator list = schedulerList.iterator();
        while (list.hasNext()) {
            String schedulerName = String.valueOf(list.next());
            ApiFactoryProvider.getSchedulerAPI().setSchedulerState(dcStatus, schedulerName);
        }
    }

    //To set whether the DLP is allowed for each target customer based on the status of the EndpointDLP agent.
    public void setDlpStatusInCustomerInfo() {
        try {
            JSONObject meAgent = MEAgentHandler.getInstance().getMeApplicationAgentByName("EndpointDLP");
            if (meAgent != null ) {
                JSONArray targetArray = meAgent.optJSONArray("TARGET");
                if(targetArray != null){
                    for (int t = 0; t < targetArray.length(); t++) {
                        JSONObject target = targetArray.getJSONObject(t);
                        // STATUS is read from the agent record, not the target, so every target
                        // customer gets the same flag. STATUS 1 or 2 writes "true" and, e.g., 0
                        // writes "false". TENANT_REF_ID must be a Long and STATUS an Integer;
                        // otherwise the cast fails and the loop stops, leaving later customers
                        // unchanged.
                        Long customerId = (Long) target.get("TENANT_REF_ID");
                        Integer status = (Integer)meAgent.get("STATUS");
                        Boolean val = ((status.equals(1) || status==2) ? true : false);
                        CustomerParamsHandler.getInstance().addOrUpdateParameter("DLP_ADDON_ENABLED", val + "", customerId);
                    }
                } 
            }
        } catch (Exception e) {
            LOGGER.severe(" Exception while setting .");
        }
    }

    public void modifyAgentSettings(String mode){
    	// Menu settings are written before the post-install scan settings. agentSettings catches
    	// all its exceptions, so the second step always runs.
    	agentSettings(mode);
    	postAgentSettings(mode);
    }

    // To enable the scan options when mode is reset, disable them otherwise
    private void postAgentSettings(String mode) {
        try {
            // Any mode other than "reset", including null, disables both scans.
            String status = "reset".equals(mode) ? "true" : "false";
            Properties postInstallProps = new Properties();
            postInstallProps.setProperty("INVENTORY_SCAN", status);
            postInstallProps.setProperty("PATCH_SCAN", status);
            
            Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
            // Stored as a Long with put, because setProperty accepts only strings.
            postInstallProps.put("CUSTOMER_ID", customerId);
            AgentSettingsUtil.addOrUpdateAgentPostInstSettings(postInstallProps);
            // Runs after the settings are saved, so the XML is regenerated for the same customer
            // that both agent-setting updates used.
            SoMApiFactoryProvider.getDcMetaDataAPI().generateAgentSettingsXML(customerId);
            
        } catch (SyMException ex) {
            LOGGER.log(Level.INFO,"Exception while modifying the PostAgentSettings");
        }
    }
    // To show the agent menu options when mode is reset, hide them otherwise
    private void agentSettings(String mode) {
        try {
            Properties agentProps = new Properties();
            // These four stay visible in every mode; only the menus below follow the mode.
            agentProps.setProperty("SHOW_AGENT_TRAYICON", "true");
            agentProps.setProperty("SHOW_WELCOME_MESSAGE", "true");
            agentProps.setProperty("SHOW_BALLOON", "true");
            agentProps.setProperty("SHOW_CONFIG_MENU", "true");

            String status = "reset".equals(mode) ? "true" : "false";
            agentProps.setProperty("SHOW_PATCH_MENU", status);
            agentProps.setProperty("LAUNCH_SDP", status);
            agentProps.setProperty("SHOW_INV_MENU", status);
            agentProps.setProperty("SHOW_USER_LOGON_MENU", status);
            agentProps.setProperty("SHOW_PROHIBITED_SW_MENU", status);
            agentProps.setProperty("SHOW_SSP_MENU", status);
            Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
            agentProps.put("CUSTOMER_ID", customerId);
            AgentSettingsUtil.addOrUpdateAgentSettings(agentProps);
        } catch (SyMException ex) {
            LOGGER.log(Level.INFO,"Exception while modifying the AgentSettings");
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, null, ex);
        }
    } 
   
}
