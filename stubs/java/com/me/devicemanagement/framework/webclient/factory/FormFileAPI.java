// Stand-in of the host server framework: takes an uploaded file out of a multipart request and saves it under the server home.
package com.me.devicemanagement.framework.webclient.factory;

import com.adventnet.iam.security.UploadedFileItem;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.Part;

public class FormFileAPI {

    private static final Logger LOGGER = Logger.getLogger(FormFileAPI.class.getName());
    private static FormFileAPI instance;

    private FormFileAPI() {
    }

    public static synchronized FormFileAPI getInstance() {
        if (instance == null) {
            instance = new FormFileAPI();
        }
        return instance;
    }

    /**
     * Saves the file sent in the multipart field fieldName to a new file under
     * <server home>/temp/uploads. The item's file name is the client's name without any folder
     * part; the saved copy gets a generated name. Throws when the request has no such file.
     */
    public UploadedFileItem getUploadedFileItem(HttpServletRequest request, String fieldName) throws Exception {
        Part part = request.getPart(fieldName);
        if (part == null) {
            throw new Exception("No uploaded file in field " + fieldName);
        }
        String submittedName = part.getSubmittedFileName();
        String fileName = null;
        if (submittedName != null) {
            // Browsers on Windows may send the full client path; keep only the last segment.
            fileName = submittedName.substring(Math.max(submittedName.lastIndexOf('/'), submittedName.lastIndexOf('\\')) + 1);
        }
        File uploadDir = Paths.get(SyMUtil.getInstallationDir(), "temp", "uploads").toFile();
        if (!uploadDir.isDirectory() && !uploadDir.mkdirs()) {
            throw new Exception("Could not create upload folder " + uploadDir);
        }
        File savedFile = Files.createTempFile(uploadDir.toPath(), "upload-", ".tmp").toFile();
        try (InputStream in = part.getInputStream()) {
            Files.copy(in, savedFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        LOGGER.log(Level.INFO, "Saved upload of field {0} ({1} bytes)", new Object[]{fieldName, savedFile.length()});
        return new UploadedFileItem(fileName, savedFile, savedFile.length());
    }
}
