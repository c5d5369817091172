/*
 * Pairs a web domain value with an optional numeric ID; neither field has a default.
 */
package com.me.smp.dlp.api.v1.model;

public class WebDomainBean
{
	private Long webDomainID;
	private String webdomainVal;

	public WebDomainBean()
	{
	}

	/**
	 * Leaves webDomainID null; only the two-argument constructor or setWebDomainID fills it.
	 */
	public WebDomainBean(String webdomainVal)
	{
		this.webdomainVal = webdomainVal;
	}

	public WebDomainBean(Long webDomainID, String webdomainVal)
	{
		this.webDomainID = webDomainID;
		this.webdomainVal = webdomainVal;
	}

	public Long getWebDomainID()
	{
		return webDomainID;
	}

	public void setWebDomainID(Long webDomainID)
	{
		this.webDomainID = webDomainID;
	}

	public String getWebdomainVal()
	{
		return webdomainVal;
	}

	public void setWebdomainVal(String webdomainVal)
	{
		this.webdomainVal = webdomainVal;
	}

}
