/*
 * Dispatches policy events to listeners held in one static list, in the order they were added. The
 * constructor is private, so getInstance is the only way to get the handler, and it creates it
 * once under the class lock.
 */
package com.me.smp.dlp.core.listener.policy;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public class DlpPolicyHandler {
	protected final Logger logger = Logger.getLogger("DataLossPreventionLogger");
	protected static final List DLPPOLICYLISTENERLIST = new ArrayList();

	private static DlpPolicyHandler dlpPolicyHandler = null;

	private DlpPolicyHandler() {
	}

	public static synchronized DlpPolicyHandler getInstance() {
		if (dlpPolicyHandler == null) {
			dlpPolicyHandler = new DlpPolicyHandler();
		}
		return dlpPolicyHandler;
	}

	public void addDlpPolicyListener(DlpPolicyListener dlpPolicyListener) {
		DLPPOLICYLISTENERLIST.add(dlpPolicyListener);
	}

	/**
	 * Code 0 calls associateDlpPolicy, 1 calls modifyDlpPolicy and 2 calls deAssociateDlpPolicy on
	 * each listener, and other codes do nothing. A listener that throws ends the loop for the
	 * rest.
	 */
	public void invokeDlpPolicyListeners(final DlpPolicyEvent dlpPolicyEvent, int invokationMethodType)
	{		
		int length = DLPPOLICYLISTENERLIST.size();
		if(invokationMethodType == 0){
			for (int i = 0; i < length; i++) {
				DlpPolicyListener dlpPolicyListener = (DlpPolicyListener) DLPPOLICYLISTENERLIST.get(i);
				dlpPolicyListener.associateDlpPolicy(dlpPolicyEvent);
			}
		}else if(invokationMethodType == 1){
			for (int i = 0; i < length; i++) {
				DlpPolicyListener dlpPolicyListener = (DlpPolicyListener) DLPPOLICYLISTENERLIST.get(i);
				dlpPolicyListener.modifyDlpPolicy(dlpPolicyEvent);
			}
		}else if(invokationMethodType == 2){
			for (int i = 0; i < length; i++) {
				DlpPolicyListener dlpPolicyListener = (DlpPolicyListener) DLPPOLICYLISTENERLIST.get(i);
				dlpPolicyListener.deAssociateDlpPolicy(dlpPolicyEvent);
			}
		}
	}
}
