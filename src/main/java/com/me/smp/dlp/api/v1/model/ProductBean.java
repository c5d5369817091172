/*
 * Holds a product's name, vendor, legacy ID and rule type, and turns them into an org.json object.
 * Jackson wraps its own serialized form under a "product" key, while fetchAsJSON builds a separate
 * JSON form by hand from a subset of the fields.
 */
package com.me.smp.dlp.api.v1.model;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.me.devicemanagement.framework.server.logger.SyMLogger;

import java.util.logging.Logger;

import org.json.JSONObject;

@JsonTypeName("product")
@JsonTypeInfo(include = JsonTypeInfo.As.WRAPPER_OBJECT, use = JsonTypeInfo.Id.NAME)
public class ProductBean
{
	@Deprecated
	private Long productID;
	private String productName;
	private String vendorName;

	/**
	 * Defaults to 2, so fetchAsJSON sends appRuleType 2 unless setProductType changes it first.
	 */
	private Integer productType = 2;


	public ProductBean()
	{
	}

	public ProductBean(Long iProductID, String sProductName, String sVendorName)
	{
		this.productID = iProductID;
		this.productName = sProductName;
		this.vendorName = sVendorName;
	}

	/**
	 * Copies rule type, name and vendor into a new object and always adds isVerified as true;
	 * productID is never included. If a put throws, the error is logged and the object built so
	 * far is returned.
	 */
	public JSONObject fetchAsJSON()
	{
		JSONObject jsonObject = null;
		try
		{
			if (jsonObject == null)
			{
				jsonObject = new JSONObject();
				jsonObject.put("appRuleType", this.productType);
				jsonObject.put("isVerified", true);
				jsonObject.put("productName", this.productName);
				jsonObject.put("vendorName", this.vendorName);
			}
		}
		catch (Exception ex)
		{
			SyMLogger.error(Logger.getLogger("DataLossPreventionLogger"), ProductBean.class.getName(), "fetchAsJSON", "Exception while setting JSON Object from bean::ProductBean", ex);
		}
		return jsonObject;

	}

	public Long getProductID()
	{
		return productID;
	}

	public void setProductID(Long productID)
	{
		this.productID = productID;
	}

	public String getProductName()
	{
		return productName;
	}

	public void setProductName(String productName)
	{
		this.productName = productName;
	}

	public String getVendorName()
	{
		return vendorName;
	}

	public void setVendorName(String vendorName)
	{
		this.vendorName = vendorName;
	}

	public Integer getProductType()
	{
		return productType;
	}

	public void setProductType(Integer productType)
	{
		this.productType = productType;
	}

}
