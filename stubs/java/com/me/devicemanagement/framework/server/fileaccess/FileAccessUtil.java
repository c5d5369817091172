// Stand-in of the host server framework: reads a properties file.
package com.me.devicemanagement.framework.server.fileaccess;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

public class FileAccessUtil {

    private FileAccessUtil() {
    }

    public static Properties readProperties(String fileName) throws Exception {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(fileName)) {
            props.load(in);
        }
        return props;
    }
}
