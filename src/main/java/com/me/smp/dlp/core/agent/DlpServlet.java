/*
 * Receives data posted by endpoint agents and hands it to a named server queue. doPost gates each
 * request in order: the add-on must be enabled, the request must not carry a failed status, the
 * identifying parameters must pass the file-name check, and a customer id must be resolvable. It
 * then finds the resource id when none was posted. It reads the request body through
 * readRequestData and picks a queue name and queueDataType from actionToCall. Exceptions are
 * logged rather than rethrown, and the request reader is closed in the finally block.
 */
package com.me.smp.dlp.core.agent;

import com.adventnet.sym.server.admin.SoMCoreUtil;
import com.me.dc.som.core.Computer;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueHandler;
import com.me.devicemanagement.framework.server.util.SecurityUtil;
import com.me.devicemanagement.framework.server.util.SoMADUtil;
import com.me.devicemanagement.framework.webclient.common.FileUploadUtil;
import com.me.devicemanagement.framework.webclient.common.SYMClientUtil;

import java.io.IOException;
import java.io.Reader;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DlpServlet extends HttpServlet
{
    /**
     * Class name used as a prefix inside several warning and error log messages.
     */
    private static String sourceClass = DlpServlet.class.getName();
    private final Logger logger;

    public DlpServlet()
    {
        // Every instance logs through the shared logger named "DlpQueueLogger", not a logger named
        // after this class.
        logger = Logger.getLogger("DlpQueueLogger");
    }

    /**
     * Copies everything from the reader into strBuilder in chunks of up to 500 chars until read
     * returns -1, then closes the reader in every case. A null reader leaves the builder
     * unchanged. Read errors are only logged, so the builder may hold partial data and the caller
     * is not told.
     */
    private void readRequestData(final Reader requestDataReader, final StringBuilder strBuilder)
    {
        Reader reader = null;
        int iReadlen = 0;
        try
        {
            reader = requestDataReader;
            if (reader != null)
            {
                final char[] chBuf = new char[500];
                while ((iReadlen = reader.read(chBuf)) > -1)
                {
                    // Only iReadlen chars are appended because the last chunk is usually short; a
                    // 1200-char body arrives as 500, 500 and 200.
                    strBuilder.append(new String(chBuf, 0, iReadlen));
                }
            }
        }
        catch (Exception ex)
        {
            logger.log(Level.SEVERE, "[readRequestData] : Exception occured while converting InputSource to DataObject. ", ex);
        }
        finally
        {
            if (reader != null)
            {
                try
                {
                    // Closes the reader the caller passed in, so it cannot be read again after
                    // this returns.
                    reader.close();
                    reader = null;
                }
                catch (Exception ex) 
                {
                    logger.log(Level.SEVERE, "[readRequestData] : finally Exception occured while converting InputSource to DataObject. ", ex);
                }
            }
        }
    }

    @Override
    public void doPost(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException
    {
        String actionToCall = null;
        String computer = null;
        String domain = null;
        String customerIdStr = null;
        StringBuilder strBuffer = null;
        String queueName = null;
        Long customerId = null;
        String resourceIdStr = null;
        String uniqueValue = null;
        String osPlatFormStr = null;
        final Long postTime;
        boolean IsDataNeedsToBeQueued = true;
        logger.log(Level.INFO, "~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~`");
        logger.log(Level.INFO, "Endpoint DLP Servlet data post`");
        logger.log(Level.INFO, "~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~`");
        Reader reader = null;
        try
        {
            // The reader is obtained before any check, so the finally block at the end of doPost
            // closes it on every path, including early rejections.
            reader = SYMClientUtil.getInstance().getProperEncodedReader(request, reader);
            final String status = request.getParameter("status");

            // Rejects with 403 before any parameter is read when
            // CustomerInfoUtil.isDLPAddonEnabled() returns false.
            if (!CustomerInfoUtil.isDLPAddonEnabled())
            {
                logger.log(Level.WARNING, "{0} : Going to reject the request: DLP is Not Enabled", sourceClass);
                response.sendError(HttpServletResponse.SC_FORBIDDEN, "Request Refused");
                return;
            }

            // A status of "failed", after trimming and ignoring case, is only logged: nothing is
            // read or queued, and the client gets the default response status.
            if((status!=null) && status.trim().equalsIgnoreCase("failed")){
                logger.log(Level.INFO, "Failure data Received");
            }
            else
            {
                logger.log(Level.INFO, "Success data received."); 
                actionToCall = request.getParameter("actionToCall");
                computer = request.getParameter("computer");
                domain = request.getParameter("domain");
                customerIdStr = request.getParameter("customerId");
                // The lowercase "resourceid" parameter wins; "ResourceID" is consulted only when
                // it is absent.
                resourceIdStr = request.getParameter("resourceid") != null ? request.getParameter("resourceid") : request.getParameter("ResourceID");
                uniqueValue = request.getParameter("uniqueValue");
                osPlatFormStr = request.getParameter("osPlatform");
                final String servletContext = request.getServletContext().getRealPath("");
                final String requestURI = SecurityUtil.getNormalizedRequestURI(request);
                final String contentType = request.getContentType();

                // Each value is checked only when present, and any value flagged by
                // hasVulnerabilityInFileName ends the request with 403. Computer and domain later
                // become part of qData.fileName.
                if ((computer != null && FileUploadUtil.hasVulnerabilityInFileName(computer))
                    || (domain != null && FileUploadUtil.hasVulnerabilityInFileName(domain)) 
                    || (uniqueValue != null && FileUploadUtil.hasVulnerabilityInFileName(uniqueValue)))//No I18N
                {
                    logger.log(Level.WARNING, "{2} : Going to reject the request: computer: {0} domain: {1} uniqueValue: {3}", new Object[]{computer, domain, sourceClass, uniqueValue});//No I18N
                    response.sendError(HttpServletResponse.SC_FORBIDDEN, "Request Refused");
                    return;
                }

                if ((customerIdStr != null && FileUploadUtil.hasVulnerabilityInFileName(customerIdStr)) || (resourceIdStr != null && FileUploadUtil.hasVulnerabilityInFileName(resourceIdStr)))//No I18N
                {
                    logger.log(Level.WARNING, "{2} : Going to reject the request: customerIdStr: {0} & resourceIdStr : {1} ", new Object[]{customerIdStr, resourceIdStr, sourceClass});//No I18N
                    response.sendError(HttpServletResponse.SC_FORBIDDEN, "Request Refused");
                    return;
                }

                // Without a customerId, an MSP setup refuses the request with 403, while any other
                // setup falls back to the default customer.
                if (customerIdStr == null)
                {
                    logger.log(Level.INFO, "CustomerId received is NULL !! Hence appending default customerId. ");
                    final CustomerInfoUtil customerInfoUtil = CustomerInfoUtil.getInstance();

                    if (customerInfoUtil.isMSP())
                    {
                        logger.log(Level.WARNING, "DlpServlet: This is DC MSP installation : Going to reject the request: CustomerId received is NULL");
                        response.sendError(HttpServletResponse.SC_FORBIDDEN, "Request Refused");
                        return;
                    }
                    else
                    {
                        customerId = customerInfoUtil.getDefaultCustomer();
                        logger.log(Level.INFO, "Default customer Id is : {0}", customerId);
                    }
                }
                else
                {
                    // A non-numeric customerId throws NumberFormatException here; the generic
                    // catch below logs it and sends no error response.
                    customerId = Long.parseLong(customerIdStr);
                }
            
                // The time is captured once and reused for the file name and for qData.postTime at
                // the queuing step. That overwrites the value set on the next lines, so both carry
                // the same timestamp.
                postTime = System.currentTimeMillis();
                final DCQueueData qData = new DCQueueData();
                qData.postTime = System.currentTimeMillis();
                qData.customerID = customerId;

                // The body is read and a queue chosen only when actionToCall is present.
                if (actionToCall != null)
                {
                    Long resourceId = 0L;

                    // A missing or blank resource id is looked up from the computer identity.
                    // Computer and domain must be non-blank, and uniqueValue must also be
                    // non-blank when getUniqueIDStatus(customerId) is true; otherwise the request
                    // gets 403.
                    if (resourceIdStr == null || resourceIdStr.trim().equalsIgnoreCase(""))
                    {
                        if ((computer == null) || computer.trim().equalsIgnoreCase("") || (domain == null) || domain.trim().equalsIgnoreCase("") || (SoMADUtil.getInstance().getUniqueIDStatus(customerId) && ((uniqueValue == null) || uniqueValue.trim().equalsIgnoreCase(""))))
                        {
                            logger.log(Level.SEVERE, "{0} Computer name or domain name or unqiue value is empty", sourceClass);
                            response.sendError(HttpServletResponse.SC_FORBIDDEN, "Request Refused");
                            return;
                        }
                        final Computer computerObj = new Computer(computer, domain, customerId, uniqueValue);

                        if(osPlatFormStr !=null && !osPlatFormStr.isEmpty())
                        {
                            // A non-numeric osPlatform makes Integer.parseInt throw, which ends in
                            // the generic catch.
                            computerObj.setOsPlatForm(Integer.parseInt(osPlatFormStr));
                        }

                        resourceId = SoMCoreUtil.getInstance().getManagedCompResourceId(computerObj);
                        // Stored back as text so the queuing step parses one string whether the id
                        // was posted or looked up.
                        resourceIdStr = resourceId + "";
                    }

                    strBuffer = new StringBuilder();
                    readRequestData(reader, strBuffer);
                    qData.queueData = strBuffer.toString();
                    // For customerId "1", computer "PC1", domain "CORP" and postTime 123, the name
                    // is "1-PC1-CORP-123.txt".
                    qData.fileName = customerIdStr + "-" + computer + "-" + domain + "-" + postTime + ".txt";
                    qData.operationValue = actionToCall;
                    logger.log(Level.INFO,"Received data : {0}", strBuffer.toString());

                    // Actions match ignoring case and map to a queue name and a numeric type.
                    // Status and delete actions share "dlp-policy-data" with different types. The
                    // three event actions share type 567 but go to the scan queue of their own
                    // family. "content-distribution-data" maps to a queue name with a "dlp-"
                    // prefix.
                    if ("dlp-scan-data".equalsIgnoreCase(actionToCall))
                    {
                        qData.queueDataType = 560;
                        queueName = "dlp-scan-data";
                    }
                    else if ("dlp-file-access-scan-data".equalsIgnoreCase(actionToCall))
                    {
                        qData.queueDataType = 566;
                        queueName = "dlp-file-access-scan-data";
                    }
                    else if ("dlp-immediate-scan-data".equalsIgnoreCase(actionToCall))
                    {
                        qData.queueDataType = 565;
                        queueName = "dlp-immediate-scan-data";
                    }
                    else if ("content-distribution-data".equalsIgnoreCase(actionToCall))
                    {
                        qData.queueDataType = 561;
                        queueName = "dlp-content-distribution-data";
                    }
                    else if ("dlp-resource-policy-status".equalsIgnoreCase(actionToCall))
                    {
                        qData.queueDataType = 562;
                        queueName = "dlp-policy-data";
                    }
                    else if ("dlp-resource-policy-delete".equalsIgnoreCase(actionToCall))
                    {
                        qData.queueDataType = 563;
                        queueName = "dlp-policy-data";
                    }
                    else if ("dlp-event-metrack-data".equalsIgnoreCase(actionToCall))
                    {
                        qData.queueDataType = 564;
                        queueName = "dlp-event-metrack-data";
                    }
                    else if ("dlp-event-data".equalsIgnoreCase(actionToCall))
                    {
                        qData.queueDataType = 567;
                        queueName = "dlp-scan-data";
                    }
                    else if ("dlp-file-access-event-data".equalsIgnoreCase(actionToCall))
                    {
                        qData.queueDataType = 567;
                        queueName = "dlp-file-access-scan-data";
                    }
                    else if ("dlp-immediate-event-data".equalsIgnoreCase(actionToCall))
                    {
                        qData.queueDataType = 567;
                        queueName = "dlp-immediate-scan-data";
                    }
                    // An empty body is raised as an exception, which the generic catch logs, so
                    // nothing is queued and no error status is sent.
                    if (qData.queueData.equals(""))
                    {
                        throw new Exception("Action To call :: " + actionToCall + " :: Queue data is empty");
                    }
                }

                if (IsDataNeedsToBeQueued)
                {
                    // Queue fields are filled only after the action branch, using the resource id
                    // either posted or looked up above.
                    qData.resourceId = Long.parseLong(resourceIdStr);
                    qData.isAgentQueue = true;
                    qData.postTime = postTime;
                    qData.servletContextPath = servletContext;
                    qData.requestURI = requestURI;
                    // Falls back to "application/json" when the request gives no content type or
                    // an empty one.
                    qData.contentType = (contentType != null && !contentType.isEmpty()) ? contentType : "application/json";//No I18N
                    logger.log(Level.INFO, "Adding the data to queue");
                    // The body text is passed alongside qData even though qData.queueData already
                    // holds the same string.
                    DCQueueHandler.addToQueue(queueName, qData, strBuffer.toString());
                }
            }
            
            logger.log(Level.INFO, "[doPost] : END ");
        }
        catch (final IOException ex)
        {
            logger.log(Level.SEVERE, "[doPost] : Exception occurred while updating ", ex);
        }
        catch (final Exception exception)
        {
            logger.log(Level.SEVERE, "[doPost] : Exception : ", exception );
        }
        finally
        {
            // For requests whose body was read, readRequestData has already closed this reader, so
            // this is a second close. Any exception from closing is logged and ignored.
            try
            {
                reader.close();
                reader = null;
            }
            catch (Exception ex)
            {
                logger.log(Level.SEVERE, "[doPost] : Exception occurred while closing reader ", ex);
            }
        }
    }
}
