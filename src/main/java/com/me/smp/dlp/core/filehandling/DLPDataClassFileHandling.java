/*
 * Moves the bundled keyword files out of the installation's conf/DLP folder into the shared global
 * resource folder under the web client data tree, registers each of them in the metadata
 * repository at version 0, and regenerates the global repository JSON. It also prunes files from a
 * customer's keyword or fingerprint folder that the given database list no longer references. The
 * first method treats an existing destination folder as proof that the move is already done, and
 * removes that folder again if registration fails. Both public methods log their failures and
 * return normally.
 */
package com.me.smp.dlp.core.filehandling;

import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.webclient.common.FileUploadUtil;
import com.me.smp.dlp.core.constants.DlpConstants;
import com.me.smp.dlp.core.util.DataClassificationUtil;

import java.io.File;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DLPDataClassFileHandling {
    
    private static DLPDataClassFileHandling dlpDataClassFileHandling = null;
    private static final Logger LOGGER = Logger.getLogger("DataLossPreventionLogger");
    private static final String SOURCE_CLASS = DLPDataClassFileHandling.class.getName();
    
    /**
     * Lazily creates the one shared instance on the first call and returns that same object on
     * every later call.
     */
    public static DLPDataClassFileHandling getInstance() {
        if (dlpDataClassFileHandling == null) {
            dlpDataClassFileHandling = new DLPDataClassFileHandling();
        }
        return dlpDataClassFileHandling;
    }
    
    public void movePreDefinedFiles() {
        final String sourceMethod = "movePreDefinedFiles";
        try {

            // Absolute destination, for example
            // <install>/webapps/DesktopCentral/client-data/dlp-global-resources/KeywordFiles;
            // after the web root this matches DLPMetaDataUtil.getGlobalKeyWordFileLocation, which
            // is the path the repository rows record.
            final String keywordDestinationLocation = SyMUtil.getInstallationDir() + File.separator + "webapps" + File.separator + "DesktopCentral" + File.separator + 
                    "client-data" + File.separator + DLPMetaDataUtil.DLP_GLOBAL_RESOURCE_DIR_NAME + File.separator + DLPMetaDataUtil.KEYWORD_DIRECTORY_NAME;
            
            final String keywordSourceLocation = SyMUtil.getInstallationDir()+ File.separator + "conf" + File.separator + "DLP" + 
                                                    File.separator + DLPMetaDataUtil.KEYWORD_DIRECTORY_NAME;

            // Once the destination exists, every later call skips copying, registration and
            // cleanup entirely.
            if (!ApiFactoryProvider.getFileAccessAPI().isFileExists(keywordDestinationLocation)) {
                //File Copy and delete logic:
                final Boolean keywordFileCopyStatus = ApiFactoryProvider.getFileAccessAPI().copyDirectory(keywordSourceLocation, keywordDestinationLocation);
                if (!keywordFileCopyStatus)
                    throw new Exception("Pre-defined Keyword files not copied");

                try {
                    //Keyword updating 
                    final DataObject dataObject = DataClassificationUtil.getInstance().getDLPDependencyFileLocation(null, null);
                    // Collects the KEYWORD_FILE_LOCATION value of every KeywordRules row in the
                    // returned data object; these locations decide which files get repository
                    // rows.
                    List<String> keywordDependencyFileLocations = DBUtil.getColumnValuesAsList(dataObject.getRows("KeywordRules"), "KEYWORD_FILE_LOCATION");
                    final HashMap<String, Long> keywordMap = new HashMap<String, Long>();
                    for (final String keywordFileLoc : keywordDependencyFileLocations) {
                        // Each file starts at version 0, and a location listed twice collapses
                        // into a single map key.
                        keywordMap.put(keywordFileLoc, 0L);
                    }
                    final HashMap<Long, HashMap<String, Long>> customerKeywordMap = new HashMap<Long, HashMap<String, Long>>();
                    // The null key makes updateDlpMetaRepoData store these rows with a null
                    // CUSTOMER_ID, so they are global rather than tied to one customer.
                    customerKeywordMap.put(null, keywordMap);
                    DLPMetaRepoFileHandling.getInstance().updateDlpMetaRepoData(DlpConstants.KEYWORD_GROUP_ID, customerKeywordMap);
                    // A null customer ID makes the JSON regeneration loop over every customer ID
                    // that CustomerInfoUtil returns.
                    DLPMetaRepoFileHandling.getInstance().generateDLPGlobalMetaRepoJSON((Long) null);
                } catch (final Exception registrationException) {
                    // Removing the copy lets the next call copy and register the files again.
                    ApiFactoryProvider.getFileAccessAPI().deleteDirectory(keywordDestinationLocation);
                    // The outer catch logs this exception; the conf copy has not been deleted yet,
                    // so the source is still there for the next attempt.
                    throw registrationException;
                }

                // The source is removed only after the copy and the registration have both
                // succeeded.
                final Boolean fingerPrintFileDeleteFromConfStatus = ApiFactoryProvider.getFileAccessAPI().deleteDirectory(keywordSourceLocation);
                if (!fingerPrintFileDeleteFromConfStatus)
                    throw new Exception("Pre-defined Keyword files not deleted from conf");
            }
        } catch (final Exception exception) {
            // All failures end here, so callers never see an exception from this method.
            DLPDataClassFileHandling.LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[] { DLPDataClassFileHandling.SOURCE_CLASS, sourceMethod, exception });
        }
    }
    
    /**
     * Deletes every file in the customer's keyword folder (subRuleType 2) or fingerprint folder
     * (any other value) whose relative path is not in subRuleFilesInDb. Entries must have the form
     * relativePath + separator + name; for customer 5 that is
     * client-data/5/dlp-resources/KeywordFiles/a.txt. Although the method declares Exception, it
     * catches and logs every failure.
     */
    public void removeUnassociatedFiles(final Long customerId, final int subRuleType, final List<String> subRuleFilesInDb) throws Exception {
        final String sourceMethod = "removeUnassociatedFiles";
        try {
            //Getting files from the keyword (sub rule type 2) or fingerprint folder
            final String relativePath = (subRuleType == 2)? DLPMetaDataUtil.getInstance().getKeyWordFileLocation(customerId) : DLPMetaDataUtil.getInstance().getFingerprintFileLocation(customerId);
            final String basePath = SyMUtil.getInstallationDir() + File.separator + "webapps" + File.separator + "DesktopCentral" + File.separator;
            final String completePath = basePath + relativePath;
            final List<String> subRuleFileNamesInDirectory = ApiFactoryProvider.getFileAccessAPI().getAllFilesList(completePath, null, null);
            for (final String filePath : subRuleFileNamesInDirectory) {
                String fileName = Paths.get(filePath).getFileName().toString();
                // A flagged name stops the whole scan: files listed after it are not examined, and
                // files already deleted stay deleted.
                if (FileUploadUtil.hasVulnerabilityInFileName(fileName)) {
                    DLPDataClassFileHandling.LOGGER.log(Level.WARNING, "DLPDataClassFileHandling : Invalid document name");
                    throw new Exception("Invalid File Name");
                }
                fileName = relativePath + File.separator + fileName;
                LOGGER.log(Level.INFO, "splitted string: {0}", fileName);
                // List.contains compares exact strings, so an entry with a different separator or
                // case counts as unassociated and its file is deleted.
                if (!subRuleFilesInDb.contains(fileName)) {
                    //The file is not associated in db. File can be safely removed.
                    fileName = basePath + fileName;
                    final Boolean deleteSuccess = ApiFactoryProvider.getFileAccessAPI().deleteFilesInDirectory(fileName, false);
                    // The first failed deletion ends the loop, so the remaining files are left as
                    // they are.
                    if (!deleteSuccess) {
                        throw new Exception("File deletion not successful");
                    }
                }
            }
        }
        catch (final Exception exception) {
            LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[] { SOURCE_CLASS, sourceMethod, exception });
        }
    }
}
