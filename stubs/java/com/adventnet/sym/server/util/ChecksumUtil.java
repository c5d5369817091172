// Stand-in of the host server framework: SHA-256 checksums of downloadable files, kept in the host table ChecksumValues.
package com.adventnet.sym.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ChecksumUtil {

    private static final Logger LOGGER = Logger.getLogger(ChecksumUtil.class.getName());
    private static ChecksumUtil checksumUtil = null;

    private ChecksumUtil() {
    }

    public static ChecksumUtil getInstance() {
        if (checksumUtil == null) {
            checksumUtil = new ChecksumUtil();
        }
        return checksumUtil;
    }

    /**
     * Computes the SHA-256 of filePath (absolute, or relative to the server home) and stores it for
     * downloadURL, updating the row checksumId when given. Returns the stored row, or null when the
     * file can't be read or the row can't be stored.
     */
    public DataObject addOrUpdateSHA256CheckSumValues(Long checksumId, String downloadURL, String filePath) {
        try {
            File file = new File(filePath);
            if (!file.isAbsolute()) {
                file = new File(SyMUtil.getInstallationDir(), filePath);
            }
            if (!file.isFile()) {
                LOGGER.log(Level.WARNING, "No file {0} to checksum", file);
                return null;
            }
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file.toPath()));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            String url = downloadURL.replace('\\', '/');
            if (checksumId == null) {
                checksumId = HostTableUtil.insert("INSERT INTO \"CHECKSUMVALUES\" (\"DOWNLOAD_URL\", \"FILE_PATH\", \"SHA256_CHECKSUM\", \"UPDATED_TIME\") VALUES (?, ?, ?, ?)",
                        url, file.getPath(), hex.toString(), System.currentTimeMillis());
            } else {
                HostTableUtil.update("UPDATE \"CHECKSUMVALUES\" SET \"DOWNLOAD_URL\" = ?, \"FILE_PATH\" = ?, \"SHA256_CHECKSUM\" = ?, \"UPDATED_TIME\" = ? WHERE \"CHECKSUM_ID\" = ?",
                        url, file.getPath(), hex.toString(), System.currentTimeMillis(), checksumId);
            }
            SelectQuery query = new SelectQueryImpl(Table.getTable("ChecksumValues"));
            query.setCriteria(new Criteria(new Column("ChecksumValues", "CHECKSUM_ID"), checksumId, QueryConstants.EQUAL));
            query.addSelectColumn(new Column("ChecksumValues", "*"));
            return DataAccess.get(query);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Checksum of " + filePath + " could not be stored", e);
            return null;
        }
    }
}
