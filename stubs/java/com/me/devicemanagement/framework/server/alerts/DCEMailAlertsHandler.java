// Stand-in of the host server framework: builds an alert through the module's alert class and writes the mail to <server home>/outbox (no SMTP).
package com.me.devicemanagement.framework.server.alerts;

import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class DCEMailAlertsHandler {

    private static final Logger LOGGER = Logger.getLogger(DCEMailAlertsHandler.class.getName());
    private static final String BINDINGS = "dlp-alerts.properties";

    private static DCEMailAlertsHandler instance = null;

    private Properties alertClasses = null;

    private DCEMailAlertsHandler() {
    }

    public static synchronized DCEMailAlertsHandler getInstance() {
        if (instance == null) {
            instance = new DCEMailAlertsHandler();
        }
        return instance;
    }

    // The alert name picks the alert class (dlp-alerts.properties); the recipients come from "Email" of the data.
    // Writes <server home>/outbox/<millis>-<n>-<alert>.txt (n counts the mails of this run) and returns that file.
    private static final AtomicLong MAIL_COUNT = new AtomicLong();

    public File sendEMailAlerts(String alertName, String module, JSONObject alertData) throws Exception {
        String className = alertClasses().getProperty(alertName);
        if (className == null) {
            throw new IllegalArgumentException("No alert class bound to " + alertName);
        }
        DCEMailAlertData alert = (DCEMailAlertData) Class.forName(className).getDeclaredConstructor().newInstance();
        DataObject dataObject = alert.createEmailAlertDO(alertData, null);

        File outbox = new File(SyMUtil.getInstallationDir(), "outbox");
        outbox.mkdirs();
        String baseName = System.currentTimeMillis() + "-" + MAIL_COUNT.incrementAndGet() + "-" + alertName;
        File xmlFile = new File(outbox, baseName + ".xml.tmp");
        String data = "";
        if (alert.generateXMLDataFile(xmlFile.getAbsolutePath(), dataObject) && xmlFile.exists()) {
            data = new String(Files.readAllBytes(xmlFile.toPath()), StandardCharsets.UTF_8);
        }
        Files.deleteIfExists(xmlFile.toPath());

        StringBuilder mail = new StringBuilder();
        mail.append("To: ").append(alertData.optString("Email", "")).append('\n');
        mail.append("Subject: ").append(alert.mailSubject).append('\n');
        mail.append("Module: ").append(module).append('\n');
        mail.append("Alert: ").append(alertName).append('\n');
        mail.append('\n').append(data);
        File mailFile = new File(outbox, baseName + ".txt");
        Files.write(mailFile.toPath(), mail.toString().getBytes(StandardCharsets.UTF_8));
        LOGGER.log(Level.INFO, "Mail {0} written to {1}", new Object[]{alertName, mailFile});
        return mailFile;
    }

    private synchronized Properties alertClasses() {
        if (alertClasses == null) {
            alertClasses = new Properties();
            try (InputStream in = DCEMailAlertsHandler.class.getClassLoader().getResourceAsStream(BINDINGS)) {
                if (in != null) {
                    alertClasses.load(in);
                } else {
                    LOGGER.log(Level.WARNING, "Alert bindings {0} not found on the classpath", BINDINGS);
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Could not load alert bindings " + BINDINGS, e);
            }
        }
        return alertClasses;
    }
}
