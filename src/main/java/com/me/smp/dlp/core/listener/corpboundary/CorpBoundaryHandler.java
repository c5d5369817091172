/*
 * Keeps one process-wide list of corporate boundary listeners and passes each event to them in
 * registration order, choosing the callback from an integer code. Listeners added with
 * addCorpBoundaryListener receive every later invokeCorpBoundaryListeners call.
 */
package com.me.smp.dlp.core.listener.corpboundary;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public class CorpBoundaryHandler {
	protected final Logger logger = Logger.getLogger("DataLossPreventionLogger");
	/**
	 * The list is static, so every instance shares the same registrations, and a listener added
	 * twice is notified twice.
	 */
	protected static final List CORPBOUNDARYLISTENERLIST = new ArrayList();

	private static CorpBoundaryHandler corpBoundaryHandler = null;

	public static synchronized CorpBoundaryHandler getInstance() {
		if (corpBoundaryHandler == null) {
			corpBoundaryHandler = new CorpBoundaryHandler();
		}
		return corpBoundaryHandler;
	}

	public void addCorpBoundaryListener(CorpBoundaryListener corpBoundaryListener) {
		CORPBOUNDARYLISTENERLIST.add(corpBoundaryListener);
	}

	/**
	 * Code 0 calls createCorporateBoundary, 1 calls modifyCorporateBoundary and 2 calls
	 * deleteCorporateBoundary, and any other value notifies no one. If a listener throws, the loop
	 * stops and later listeners miss the event.
	 */
	public void invokeCorpBoundaryListeners(final CorpBoundaryEvent corpBoundaryEvent, int invokationMethodType)
	{		
		int length = CORPBOUNDARYLISTENERLIST.size();
		if(invokationMethodType == 0){
			for (int i = 0; i < length; i++) {
				CorpBoundaryListener corpBoundaryListener = (CorpBoundaryListener) CORPBOUNDARYLISTENERLIST.get(i);
				corpBoundaryListener.createCorporateBoundary(corpBoundaryEvent);
			}
		}else if(invokationMethodType == 1){
			for (int i = 0; i < length; i++) {
				CorpBoundaryListener corpBoundaryListener = (CorpBoundaryListener) CORPBOUNDARYLISTENERLIST.get(i);
				corpBoundaryListener.modifyCorporateBoundary(corpBoundaryEvent);
			}
		}else if(invokationMethodType == 2){
			for (int i = 0; i < length; i++) {
				CorpBoundaryListener corpBoundaryListener = (CorpBoundaryListener) CORPBOUNDARYLISTENERLIST.get(i);
				corpBoundaryListener.deleteCorporateBoundary(corpBoundaryEvent);
			}
		}
	}
}
