/*
 * Serves the REST endpoints under dlp/data-classification/data-rule: a check of whether a rule
 * name is free for the calling customer, a single rule summary, the list of all rules, and upload
 * of a reference file. Each handler takes the customer or id from the request, hands the work to
 * DataClassificationUtil or DataClassificationService, and turns any failure into a logged
 * DCAPIException with an internal-error status. The upload path screens the file name, picks an
 * extension pattern and storage location from subRuleType, finds a non-clashing name, copies the
 * file into the customer's dlp-resources folder and passes it on for processing.
 */
package com.me.smp.dlp.api.v1.controller;

import com.adventnet.i18n.I18N;
import com.adventnet.iam.security.UploadedFileItem;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.webclient.common.FileUploadUtil;
import com.me.devicemanagement.framework.webclient.factory.WebclientAPIFactoryProvider;
import com.me.smp.common.util.SMPCtrlRequestUtil;
import com.me.smp.dlp.api.v1.model.DataRuleSummaryBean;
import com.me.smp.dlp.api.v1.model.FileDetailBean;
import com.me.smp.dlp.api.v1.model.helpermodel.DataRuleDetailBean;
import com.me.smp.dlp.api.v1.service.DataClassificationService;
import com.me.smp.dlp.core.constants.DlpConstants;
import com.me.smp.dlp.core.filehandling.DLPMetaDataUtil;
import com.me.smp.dlp.core.util.DataClassificationUtil;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.apache.commons.io.FilenameUtils;

@Path("dlp/data-classification/data-rule")
public class DataRuleController {
    /**
     * Same logger name as the other controllers in this package, so their entries go to one
     * logger.
     */
    private static final Logger LOGGER = Logger.getLogger("DataLossPreventionLogger");
    private static final String SOURCE_CLASS = DataRuleController.class.getName();

    /**
     * Returns null when the name is acceptable for the request's customer and a localized message
     * when it is not, so a null body means valid; any exception from the check is logged and
     * rethrown as a 500 DCAPIException.
     */
    @GET
    @Path("/data-rule-name")
    public String isDataRuleNameValid(@Context ContainerRequestContext requestContext, @QueryParam(value = "dataRuleName") String dataRuleName) throws DCAPIException {
        String sourceMethod = "isDataRuleNameValid";
        Long customerID = SMPCtrlRequestUtil.getInstance().getCustomerIdFromReq(requestContext);
        String dataRuleValid = null;
        try {
            if (!DataClassificationUtil.getInstance().isDataRuleNameValid(dataRuleName, customerID)) {
                dataRuleValid = I18N.getMsg("smp.dlp.dataclassification.datarulename");
            }
            return dataRuleValid;

        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[]{SOURCE_CLASS, sourceMethod, exception});
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "Data Rule Name already exists :: " + exception, new String[0]);
        }
    }

    /**
     * The summary is looked up by id alone; a null result is turned into an exception, so a
     * missing rule reaches the client as the same 500 DCAPIException as a lookup failure, with "No
     * Data Rule found" as its message.
     */
    @GET
    @Path("/data-rule-details/{dataRuleId}")
    @Produces("application/dataRuleDetail.v1+json")
    public DataRuleSummaryBean getDataRuleSummary(@Context ContainerRequestContext requestContext, @PathParam(value = "dataRuleId") Long dataRuleId) throws DCAPIException {
        String sourceMethod = "getDataRuleSummary";
        DataRuleSummaryBean dataRuleSummaryBean = null;
        try {
            dataRuleSummaryBean = DataClassificationService.getInstance().getDataRuleSummary(dataRuleId);
            if (dataRuleSummaryBean != null) {
                return dataRuleSummaryBean;
            } else {
                throw new Exception("No Data Rule found");
            }

        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[]{SOURCE_CLASS, sourceMethod, exception});
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "Exception occurred while fetching DataRule summary :: " + exception.getMessage(), new String[0]);
        }
    }

    /**
     * The rule list is wrapped under the single key dataRules, so the JSON body is an object
     * rather than a bare array.
     */
    @GET
    @Path("/data-rules")
    @Produces("application/dataRules.v1+json")
    public HashMap<String, Object> getDataRules() throws DCAPIException {
        String sourceMethod = "getDataRules";
        HashMap<String, Object> dataRules = new HashMap<>();
        try {
            List<DataRuleDetailBean> dataRuleDetailBeanList = DataClassificationService.getInstance().getDataRules();
            dataRules.put("dataRules", dataRuleDetailBeanList);

        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[]{SOURCE_CLASS, sourceMethod, exception});
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "Exception occurred while fetching DataRule :: " + exception.getMessage(), new String[0]);
        }
        return dataRules;
    }

    /**
     * Reads the multipart field referenceFile; subRuleType 3 allows doc, docx, pdf or txt in the
     * fingerprint location, 2 allows csv or txt up to DlpConstants.KEYWORD_FILE_LIMIT in the
     * keyword location, and any other value fails. The response holds the stored name and the path
     * from processFile, and both stay null when the upload has no file name.
     */
    @POST
    @Path("/reference-file-upload")
    @Consumes("multipart/form-data")
    @Produces("application/uploadReferenceDocument.v1+json")
    public FileDetailBean uploadReferenceDocument(@Context HttpServletRequest request, @Context ContainerRequestContext requestContext, @QueryParam(value = "subRuleType") int subRuleType) throws Exception {
        String sourceMethod = "uploadReferenceDocument";
        String referenceFilePath = null;
        String documentName = null;
        try {
            File docFile;
            String directoryName = null;
            UploadedFileItem uploadedFileItem = null;
            Boolean uploadSuccess;
            String fieldName = "referenceFile";
            Long customerID = SMPCtrlRequestUtil.getInstance().getCustomerIdFromReq(requestContext);
            uploadedFileItem = WebclientAPIFactoryProvider.getFormFileAPI().getUploadedFileItem(request, fieldName);
            documentName = uploadedFileItem.getFileName();
            docFile = uploadedFileItem.getUploadedFile();
            if (documentName != null) {
                // The name is screened before any part of it is used to build a path.
                if ((FileUploadUtil.hasVulnerabilityInFileName(documentName))) {
                    LOGGER.log(Level.WARNING, "DataRuleController : Going to reject the request");
                    throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.INTERNAL_ERROR, "Invalid File Name", new String[0]);
                }
                // Split once here: fileName is the base for the numbered candidates and
                // fileExtension is put back on the stored name.
                String fileExtension = FilenameUtils.getExtension(documentName).trim();
                String fileName = FilenameUtils.removeExtension(documentName);
                int index = 1;
                String newDocumentName = null;
                String newFileName = null;
                String fileLocation = null;
                String extensionRegex = null;
                String extension = null;
                if (subRuleType == 3) {
                    extensionRegex = "doc|docx|pdf|txt";
                    // Only fingerprint uploads set extension, and it is used only for the clash
                    // test below; keyword uploads leave it null.
                    extension = "txt";
                    fileLocation = DLPMetaDataUtil.getInstance().getFingerprintFileLocation(customerID);
                } else if (subRuleType == 2) {
                    if (uploadedFileItem.getFileSize() <= DlpConstants.KEYWORD_FILE_LIMIT) {
                        extensionRegex = "csv|txt";
                        fileLocation = DLPMetaDataUtil.getInstance().getKeyWordFileLocation(customerID);
                    } else {
                        LOGGER.log(Level.WARNING, "DataRuleController : Going to reject the request");
                        throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.INTERNAL_ERROR, "File size greater than 10MB", new String[0]);

                    }

                } else {
                    throw new Exception("not a valid subRule Type");
                }
                // The full uploaded name is matched against the pattern chosen for this
                // subRuleType.
                if (FileUploadUtil.isValidFileExtension(documentName, extensionRegex)) {
                    newDocumentName = fileName;
                    directoryName = SyMUtil.getInstallationDir() + File.separator + "webapps" + File.separator + "DesktopCentral" + File.separator + fileLocation + File.separator;
                    // pick a numbered name until it does not clash with an existing file
                    while (ApiFactoryProvider.getFileAccessAPI().isFileExists(directoryName + File.separator + DLPMetaDataUtil.getInstance().getCompleteFilename(newDocumentName, extension))) {
                        // For an upload named report.pdf the candidates are report, then report1,
                        // report2 and so on; index only grows, so the first free candidate is
                        // kept.
                        newDocumentName = fileName + index;
                        index++;
                    }
                    newFileName = newDocumentName;
                    // The stored name keeps the uploaded extension, for example report1 with pdf,
                    // even though the clash test used extension.
                    documentName = DLPMetaDataUtil.getInstance().getCompleteFilename(newDocumentName, fileExtension);
                    // The copy goes to the customer's client-data dlp-resources folder, not to
                    // directoryName, which serves only the clash test.
                    String tempDirectory = SyMUtil.getInstallationDir() + File.separator + "webapps" + File.separator + "DesktopCentral" + File.separator + "client-data" + File.separator + customerID + File.separator + "dlp-resources" + File.separator;
                    // copyFileToServer signals failure by returning false, which is turned into an
                    // exception so no processing runs on a file that was not copied.
                    uploadSuccess = new FileUploadUtil().copyFileToServer(new FileInputStream(docFile), documentName, tempDirectory);
                    if (uploadSuccess) {
                        LOGGER.log(Level.INFO, "File copied successfully");
                    } else {
                        throw new Exception("File not copied");
                    }
                    // processFile gets both the stored name with extension and the bare numbered
                    // name; its result becomes the location in the response.
                    referenceFilePath = DataClassificationUtil.getInstance().processFile(documentName, customerID, newFileName, subRuleType);
                } else {
                    throw new Exception("invalid extension");
                }
            }

        } catch (Exception exception) {
            // Any failure in the upload ends as a 500 whose message is passed as a parameter
            // rather than appended to the text.
            LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[]{SOURCE_CLASS, sourceMethod, exception});
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "File upload is not successful :: ", new String[]{exception.getMessage()});
        }
        FileDetailBean fileDetailBean = new FileDetailBean();
        fileDetailBean.setFileName(documentName);
        fileDetailBean.setFileLocation(referenceFilePath);
        return fileDetailBean;
    }
}
