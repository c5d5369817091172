/*
 * A plain bean pairing a country's numeric ID with its name; both fields are nullable wrappers
 * that stay null until set, with no check between them.
 */
package com.me.smp.dlp.api.v1.model.helpermodel;

/**
 * A country a data rule can belong to.
 */
public class DlpCountryBean
{
    private Long countryId;
    private String countryName;

    public Long getCountryId()
    {
        return countryId;
    }

    public void setCountryId(Long countryId)
    {
        this.countryId = countryId;
    }

    public String getCountryName()
    {
        return countryName;
    }

    public void setCountryName(String countryName)
    {
        this.countryName = countryName;
    }
}
