package com.me.smp.dlp.api.v1.model;

/**
 * A reference file: the name the user uploaded and where it is kept on the server.
 * Plain, as it is also nested in the keyword and fingerprint sub-rules.
 */
public class FileDetailBean
{
    private String fileName;
    /**
     * The shown name and the server-side location are set separately. Neither is checked against
     * the other.
     */
    private String fileLocation;

    public String getFileName()
    {
        return fileName;
    }

    public void setFileName(String fileName)
    {
        this.fileName = fileName;
    }

    public String getFileLocation()
    {
        return fileLocation;
    }

    public void setFileLocation(String fileLocation)
    {
        this.fileLocation = fileLocation;
    }
}
