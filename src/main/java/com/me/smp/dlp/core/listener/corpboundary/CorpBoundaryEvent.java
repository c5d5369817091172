/*
 * Carries the identifiers and optional properties for a corporate boundary change, which
 * CorpBoundaryHandler hands to every registered CorpBoundaryListener. All fields have setters, so
 * a listener that changes the event alters what later listeners in the same dispatch see.
 */
package com.me.smp.dlp.core.listener.corpboundary;

import java.util.Properties;

public class CorpBoundaryEvent 
{
	private Long boundaryID;
	private Long customerID;
	private Properties corpBoundaryProps;
	
	/**
	 * Leaves corpBoundaryProps null.
	 */
	public CorpBoundaryEvent(Long boundaryID, Long customerID) {
		this.boundaryID = boundaryID;
		this.customerID = customerID;
	}
	
	public CorpBoundaryEvent(Long boundaryID, Long customerID,Properties corpBoundaryProps) {
		this.boundaryID = boundaryID;
		this.customerID = customerID;
		this.corpBoundaryProps = corpBoundaryProps;
	}

	public Long getBoundaryID() {
		return boundaryID;
	}

	public void setBoundaryID(Long boundaryID) {
		this.boundaryID = boundaryID;
	}

	public Long getCustomerID() {
		return customerID;
	}

	public void setCustomerID(Long customerID) {
		this.customerID = customerID;
	}

	public Properties getCorpBoundaryProps() {
		return corpBoundaryProps;
 	}

 	public void setCorpBoundaryProps(Properties corpBoundaryProps) {
 		this.corpBoundaryProps = corpBoundaryProps;
 	}
	
}
