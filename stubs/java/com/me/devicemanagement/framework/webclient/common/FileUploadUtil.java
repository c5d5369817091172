// Stand-in of the host server framework: checks uploaded file names and copies uploads into server folders.
package com.me.devicemanagement.framework.webclient.common;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class FileUploadUtil {

    private static final Logger LOGGER = Logger.getLogger(FileUploadUtil.class.getName());
    // Characters that separate paths, or that a shell or the Windows file system treats specially.
    private static final String UNSAFE_CHARACTERS = "/\\:*?\"<>|;&$`%!";

    /**
     * True when the name could leave its folder or is unsafe as a file name or program argument:
     * a null name, "." or any "..", a path separator, a drive or stream colon, a control character,
     * or one of * ? " < > | ; & $ ` % !.
     */
    public static boolean hasVulnerabilityInFileName(String fileName) {
        if (fileName == null) {
            return true;
        }
        if (fileName.equals(".") || fileName.contains("..")) {
            return true;
        }
        for (int i = 0; i < fileName.length(); i++) {
            char ch = fileName.charAt(i);
            if (Character.isISOControl(ch) || UNSAFE_CHARACTERS.indexOf(ch) >= 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the extension of fileName (text after the last dot) matches extensionRegex
     * entirely, ignoring case; e.g. "a.PDF" with "doc|docx|pdf|txt".
     */
    public static boolean isValidFileExtension(String fileName, String extensionRegex) {
        if (fileName == null || extensionRegex == null) {
            return false;
        }
        int dot = fileName.lastIndexOf('.');
        if (dot < 0 || dot == fileName.length() - 1) {
            return false;
        }
        String extension = fileName.substring(dot + 1);
        return Pattern.compile("(?:" + extensionRegex + ")", Pattern.CASE_INSENSITIVE).matcher(extension).matches();
    }

    /**
     * Writes the stream to directory/fileName, creating the folder and replacing an existing file.
     * The stream is closed. False when the name is unsafe or the copy fails.
     */
    public boolean copyFileToServer(InputStream inputStream, String fileName, String directory) {
        try (InputStream in = inputStream) {
            if (hasVulnerabilityInFileName(fileName)) {
                LOGGER.log(Level.WARNING, "Refused to store a file with an unsafe name");
                return false;
            }
            File folder = new File(directory);
            if (!folder.isDirectory() && !folder.mkdirs()) {
                LOGGER.log(Level.WARNING, "Could not create folder {0}", folder);
                return false;
            }
            Files.copy(in, new File(folder, fileName).toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException ex) {
            LOGGER.log(Level.SEVERE, "Exception while copying uploaded file " + fileName, ex);
            return false;
        }
    }
}
