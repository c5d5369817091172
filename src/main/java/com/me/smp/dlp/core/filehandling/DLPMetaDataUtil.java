/*
 * Builds the file and folder paths that DLP data is stored under, and maps metadata keys to file
 * names. Methods built on checkAndCreateDLPDir return a path under the inherited getClientDataDir
 * and create the folder if it is missing. The StringBuffer methods only assemble relative paths of
 * the form client-data/<customer>/dlp-resources/<folder>, or
 * client-data/dlp-global-resources/<folder> for the global resources, and never touch the disk.
 * getMetaDataFileNameForKey overrides the parent's mapping from key to file name.
 */
package com.me.smp.dlp.core.filehandling;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DCMetaDataUtil;

import java.io.File;
import java.util.logging.Level;

public class DLPMetaDataUtil extends DCMetaDataUtil {

    public static final String DLP_GLOBAL_SETTING_DIR_NAME = "dlp-globalsettings";
    public static final String DLP_CORPBOUND_DIR_NAME = "dlp-corpboundary";
    public static final String DLP_LEAKPREVENTION_DIR_NAME = "dlp-leakprevention";
    public static final String DLP_DATAGROUP_DIR_NAME = "dlp-datagroup";
    public static final String DLP_POLICY_DIR_NAME = "dlp-policy";
    public static final String DLP_PARENT_DIR_NAME = "dlp-resources";
    public static final String GLOBAL_SETTING_FILE_NAME = "dlp-globalsetting.json";
    public static final String DLP_CONSENT_SETTING_FILE_NAME = "dlp-consentsetting.json";
    public static final String KEYWORD_DIRECTORY_NAME = "KeywordFiles";
    public static final String FINGERPRINT_DIRECTORY_NAME = "FingerPrintFiles";
    public static final String DLP_GLOBAL_RESOURCE_DIR_NAME = "dlp-global-resources";
    public static final String DLP_META_REPOSITORY_FILE_NAME = "dlp-meta-repo.json";

    /**
     * Public and mutable; getInstance fills it on first use and returns it afterwards.
     */
    public static DLPMetaDataUtil cfgUtil = null;

    public static DLPMetaDataUtil getInstance() {
        if (cfgUtil == null) {
            cfgUtil = new DLPMetaDataUtil();
        }
        return cfgUtil;
    }

    /**
     * Builds getClientDataDir(customerID)/dlp-resources/dirName and creates the folder if it is
     * missing. A failed creation is only logged through the inherited logger, so the path is still
     * returned even if the folder does not exist.
     */
    public String checkAndCreateDLPDir(Long customerID, String dirName) {
        String metaDataDirStr = getClientDataDir(customerID) +  File.separator + DLP_PARENT_DIR_NAME + File.separator + dirName;
        try {
            if(!ApiFactoryProvider.getFileAccessAPI().isFileExists(metaDataDirStr)) {
                ApiFactoryProvider.getFileAccessAPI().createDirectory(metaDataDirStr);
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception while creating directory " + dirName, e);
        }

        return metaDataDirStr;
    }

    /**
     * Returns the folder itself, not a file inside it, unlike the other getJsonPath methods, which
     * append <id>.json.
     */
    public String getJsonPathForGlobalSettings(Long customerID) {
        return checkAndCreateDLPDir(customerID,DLP_GLOBAL_SETTING_DIR_NAME);
    }

    /**
     * For boundary 7 this ends in dlp-corpboundary/7.json; a null ID is concatenated as the text
     * null, giving null.json.
     */
    public String getJsonPathForCorpBoundary(Long customerID,Long boundaryID) {
         return checkAndCreateDLPDir(customerID,DLP_CORPBOUND_DIR_NAME) + File.separator+boundaryID + ".json";
    }

    /**
     * Relative path with no folder creation; for customer 3 this is
     * client-data/3/dlp-resources/dlp-corpboundary, and a null customer appends the text null.
     */
    public String getFolderPathForCorpBundary(Long customerID) {
        StringBuffer pathStr = new StringBuffer();
        pathStr.append("client-data");
        pathStr.append(File.separator);
        pathStr.append(customerID);
        pathStr.append(File.separator);
        pathStr.append(DLP_PARENT_DIR_NAME);
        pathStr.append(File.separator);
        pathStr.append(DLP_CORPBOUND_DIR_NAME);

        return pathStr.toString();
    }

    /**
     * Same pattern as the corp boundary file: the data group folder is created if needed, then
     * <dataGroupID>.json is appended.
     */
    public String getJsonPathForDataGroup(Long customerID, Long dataGroupID) {
        return checkAndCreateDLPDir(customerID,DLP_DATAGROUP_DIR_NAME) + File.separator+dataGroupID + ".json";
    }

    /**
     * Relative data group folder; nothing on disk is checked or created.
     */
    public String getFolderPathForDataGroup(Long customerID) {
        StringBuffer pathStr = new StringBuffer();
        pathStr.append("client-data");
        pathStr.append(File.separator);
        pathStr.append(customerID);
        pathStr.append(File.separator);
        pathStr.append(DLP_PARENT_DIR_NAME);
        pathStr.append(File.separator);
        pathStr.append(DLP_DATAGROUP_DIR_NAME);

        return pathStr.toString();
    }

    /**
     * Creates the leak prevention folder if needed and appends <preventionID>.json.
     */
    public String getJsonPathForLeakPrevention(Long customerID, Long preventionID) {
        return checkAndCreateDLPDir(customerID,DLP_LEAKPREVENTION_DIR_NAME) + File.separator+preventionID + ".json";
    }

    /**
     * Relative leak prevention folder, assembled the same way as the other folder getters.
     */
    public String getFolderPathForLeakPrevention(Long customerID) {
        StringBuffer pathStr = new StringBuffer();
        pathStr.append("client-data");
        pathStr.append(File.separator);
        pathStr.append(customerID);
        pathStr.append(File.separator);
        pathStr.append(DLP_PARENT_DIR_NAME);
        pathStr.append(File.separator);
        pathStr.append(DLP_LEAKPREVENTION_DIR_NAME);

        return pathStr.toString();
    }

    /**
     * Absolute policy file path; the policy folder is created as a side effect.
     */
    public String getJsonPathForDlpPolicy(Long customerID, Long policyID) {
        return checkAndCreateDLPDir(customerID,DLP_POLICY_DIR_NAME) + File.separator+policyID + ".json";
    }

    /**
     * Relative path to a policy file, for example client-data/3/dlp-resources/dlp-policy/12.json;
     * nothing on disk is created.
     */
    public String getJsonMetaPathForDlpPolicy(Long customerID, Long policyID) {
        StringBuffer pathStr = new StringBuffer();
        pathStr.append("client-data");
        pathStr.append(File.separator);
        pathStr.append(customerID);
        pathStr.append(File.separator);
        pathStr.append(DLP_PARENT_DIR_NAME);
        pathStr.append(File.separator);
        pathStr.append(DLP_POLICY_DIR_NAME);
        pathStr.append(File.separator);
        pathStr.append(policyID);
        pathStr.append(".json");

        return pathStr.toString();
    }

    /**
     * DLPDataClassFileHandling.removeUnassociatedFiles prefixes the stored file names with this
     * string, so it must produce the same text that the database entries hold.
     */
    public String getKeyWordFileLocation(Long customerID){
        StringBuffer pathStr = new StringBuffer();
        pathStr.append("client-data");
        pathStr.append(File.separator);
        pathStr.append(customerID);
        pathStr.append(File.separator);
        pathStr.append(DLP_PARENT_DIR_NAME);
        pathStr.append(File.separator);
        pathStr.append(KEYWORD_DIRECTORY_NAME);

        return pathStr.toString();
    }

    public String getFingerprintFileLocation(Long customerID){
        StringBuffer pathStr = new StringBuffer();
        pathStr.append("client-data");
        pathStr.append(File.separator);
        pathStr.append(customerID);
        pathStr.append(File.separator);
        pathStr.append(DLP_PARENT_DIR_NAME);
        pathStr.append(File.separator);
        pathStr.append(FINGERPRINT_DIRECTORY_NAME);

        return pathStr.toString();
    }
    
    /**
     * No customer segment: this is the global keyword folder that movePreDefinedFiles fills, and
     * it is stored as METADATA_FILE_PATH for keyword group rows.
     */
    public String getGlobalKeyWordFileLocation(){
        StringBuffer pathStr = new StringBuffer();
        pathStr.append("client-data");
        pathStr.append(File.separator);
        pathStr.append(DLP_GLOBAL_RESOURCE_DIR_NAME);
        pathStr.append(File.separator);
        pathStr.append(KEYWORD_DIRECTORY_NAME);

        return pathStr.toString();
    }

    /**
     * Global fingerprint folder; updateDlpMetaRepoData stores this as METADATA_FILE_PATH for
     * fingerprint group rows.
     */
    public String getGlobalFingerprintFileLocation(){
        StringBuffer pathStr = new StringBuffer();
        pathStr.append("client-data");
        pathStr.append(File.separator);
        pathStr.append(DLP_GLOBAL_RESOURCE_DIR_NAME);
        pathStr.append(File.separator);
        pathStr.append(FINGERPRINT_DIRECTORY_NAME);

        return pathStr.toString();
    }

    /**
     * Appends a dot and the extension only when the extension is non-null: ("report", "pdf") gives
     * report.pdf and ("report", null) gives report, while an empty extension leaves a trailing
     * dot.
     */
    public String getCompleteFilename(String newDocumentName, String fileExtension){
        StringBuffer pathStr = new StringBuffer();
        pathStr.append(newDocumentName);
        if (fileExtension != null){
            pathStr.append(".");
            pathStr.append(fileExtension);
        }
        return pathStr.toString();
    }

    /**
     * Parent of both global folders; generateDLPGlobalMetaRepoJSON writes dlp-meta-repo.json
     * directly inside it.
     */
    public String getJsonPathForDlpGlobalResource() {
        StringBuffer pathStr = new StringBuffer();
        pathStr.append("client-data");
        pathStr.append(File.separator);
        pathStr.append(DLP_GLOBAL_RESOURCE_DIR_NAME);
        return pathStr.toString();
    }

    @Override
    public String getMetaDataFileNameForKey(String metaDataKey) {
        String fileName = metaDataKey;
        if(metaDataKey.equalsIgnoreCase("CustomGroupsMetaData")) {
            fileName = "custom-groups.xml";
        }
        else if(metaDataKey.equalsIgnoreCase("CGMetaData") ) {
            fileName = "cg-meta-data.json";
        }
        else if(metaDataKey.equalsIgnoreCase("DeletedCGMetaData")) {
            fileName = "deleted-cg.json";
        }

        else if(metaDataKey.equalsIgnoreCase("device-policy-meta-data")) {
            fileName =  "device-policy-meta-data.json";
        }

        else if(metaDataKey.equalsIgnoreCase("whitelist-details")) {
            fileName =  "whitelist-details.json";
        }
        else if(metaDataKey.equalsIgnoreCase("device-audit-settings")) {
            fileName =  "device-audit-settings.json";
        }
        else if(metaDataKey.equalsIgnoreCase("file-audit-settings")) {
            fileName =  "file-audit-settings.json";
        }

        else if(metaDataKey.equalsIgnoreCase("DLPComputerMetaData")) {
            fileName =  "computer-dlp.xml";
        }
        return fileName;
    }
    
    
}
