/*
 * Looks up one DLP product setting from the dlp-product.conf properties file in the installation's
 * conf/DLP folder, rereading the file on every call.
 */
package com.me.smp.dlp.core.util;

import com.me.devicemanagement.framework.server.fileaccess.FileAccessUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.io.File;
import java.util.Properties;
import java.util.logging.Level;

public class DlpSyMUtil extends SyMUtil {

    public static String getDLPProductProperty(final String key) {
        String value = null;
        try {
            final String fname = getInstallationDir()+File.separator+"conf"+File.separator+"DLP"+File.separator+"dlp-product.conf";
            logger.log(Level.FINE, "***********getDLPProductProperty***********: " + fname);
            Properties props = FileAccessUtil.readProperties(fname);
            // A missing key yields the empty-string default; if building the path or reading the
            // file throws, value stays null and null is returned.
            value = props.getProperty(key, "");
            if (value == null) {
                value = "";
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Caught exception while getting Dlp product property: " + key, ex);
        }
        return value;
    }
}
