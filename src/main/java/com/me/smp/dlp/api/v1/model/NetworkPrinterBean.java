package com.me.smp.dlp.api.v1.model;

/**
 * Holds a network printer name and its ID. A null ID means a printer not stored yet,
 * which is then added by name.
 */
public class NetworkPrinterBean
{
    private Long printerID;
    private String printerName;

    /**
     * Leaves both fields null. By the rule above, a null ID reads as a printer still to be added.
     */
    public NetworkPrinterBean()
    {
    }

    public NetworkPrinterBean(Long printerID, String printerName)
    {
        this.printerID = printerID;
        this.printerName = printerName;
    }

    public Long getPrinterID()
    {
        return printerID;
    }

    public void setPrinterID(Long printerID)
    {
        this.printerID = printerID;
    }

    public String getPrinterName()
    {
        return printerName;
    }

    public void setPrinterName(String printerName)
    {
        this.printerName = printerName;
    }
}
