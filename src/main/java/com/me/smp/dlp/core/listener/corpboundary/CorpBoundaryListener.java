/*
 * Callbacks that CorpBoundaryHandler selects by its code 0, 1 or 2.
 */
package com.me.smp.dlp.core.listener.corpboundary;

public interface CorpBoundaryListener {
	public void createCorporateBoundary(CorpBoundaryEvent corpBoundaryEvent);
	public void modifyCorporateBoundary(CorpBoundaryEvent corpBoundaryEvent);
	public void deleteCorporateBoundary(CorpBoundaryEvent corpBoundaryEvent);
}
