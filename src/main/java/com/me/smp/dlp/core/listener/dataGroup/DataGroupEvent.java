/*
 * Holds a data group change that DataGroupHandler passes to each registered DataGroupListener: a
 * map of Long keys to String values, a customer ID and optional properties. The map and the
 * properties are stored by reference, so later changes by the caller show through.
 */
package com.me.smp.dlp.core.listener.dataGroup;

import java.util.HashMap;
import java.util.Properties;

public class DataGroupEvent {

	private HashMap<Long, String> dataGroupMap;
	private Long customerID;
	private Properties dataGroupProps;

	public DataGroupEvent(HashMap<Long, String> dataGroupMap, Long customerID, Properties dataGroupProps) {
			this.dataGroupMap = dataGroupMap;
			this.customerID = customerID;
			this.dataGroupProps = dataGroupProps;
		
	}

	public HashMap<Long, String> getDataGroupMap() {
		return dataGroupMap;
	}

	public void setDataGroupMap(HashMap<Long, String> dataGroupMap) {
		this.dataGroupMap = dataGroupMap;
	}

	public Long getCustomerID() {
		return customerID;
	}

	public void setCustomerID(Long customerID) {
		this.customerID = customerID;
	}

	public Properties getDataGroupProps() {
		return dataGroupProps;
	}

	public void setDataGroupProps(Properties dataGroupProps) {
		this.dataGroupProps = dataGroupProps;
	}

}
