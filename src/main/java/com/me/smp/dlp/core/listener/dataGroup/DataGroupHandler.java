/*
 * Registers data group listeners in one static list and notifies them in registration order, with
 * an integer code choosing create, modify or delete. getInstance creates the shared handler lazily
 * and is synchronized, so concurrent first calls get the same object.
 */
package com.me.smp.dlp.core.listener.dataGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public class DataGroupHandler {
	protected final Logger logger = Logger.getLogger("DataLossPreventionLogger");

	/**
	 * Shared by all instances because it is static.
	 */
	protected static final List DATAGROUPLISTENERLIST = new ArrayList();

	private static DataGroupHandler dataGroupHandler = null;

	public static synchronized DataGroupHandler getInstance() {
		if (dataGroupHandler == null) {
			dataGroupHandler = new DataGroupHandler();
		}
		return dataGroupHandler;
	}

	public void addDataGroupListener(DataGroupListener dataGroupListener) {
		DATAGROUPLISTENERLIST.add(dataGroupListener);
	}

	public void invokeDataGroupListeners(final DataGroupEvent dataGroupEvent, int invokationMethodType) {

		// The size is read once, so a listener added during dispatch is not called for this event.
		// Codes outside 0 to 2 call no listener.
		int length = DATAGROUPLISTENERLIST.size();
		if(invokationMethodType == 0){
			for (int i = 0; i < length; i++) {
				DataGroupListener dataGroupListener = (DataGroupListener) DATAGROUPLISTENERLIST.get(i);
				dataGroupListener.createDataGroup(dataGroupEvent);
			}
		}else if(invokationMethodType == 1){
			for (int i = 0; i < length; i++) {
				DataGroupListener dataGroupListener = (DataGroupListener) DATAGROUPLISTENERLIST.get(i);
				dataGroupListener.modifyDataGroup(dataGroupEvent);
			}
		}else if(invokationMethodType == 2){
			for (int i = 0; i < length; i++) {
				DataGroupListener dataGroupListener = (DataGroupListener) DATAGROUPLISTENERLIST.get(i);
				dataGroupListener.deleteDataGroup(dataGroupEvent);
			}
		}
	}
}

// Modules that need to be notified of data group events implement the listener and add themselves to the handler.
