// Stand-in of the host server framework: one file taken from a multipart request and saved to disk.
package com.adventnet.iam.security;

import java.io.File;

public class UploadedFileItem {

    private final String fileName;
    private final File uploadedFile;
    private final long fileSize;

    public UploadedFileItem(String fileName, File uploadedFile, long fileSize) {
        this.fileName = fileName;
        this.uploadedFile = uploadedFile;
        this.fileSize = fileSize;
    }

    /** The name the client gave the file, without any directory part. */
    public String getFileName() {
        return fileName;
    }

    /** The saved copy of the upload. */
    public File getUploadedFile() {
        return uploadedFile;
    }

    public long getFileSize() {
        return fileSize;
    }
}
