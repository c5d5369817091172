/*
 * Callbacks chosen by DataGroupHandler from its code: 0 create, 1 modify, 2 delete.
 */
package com.me.smp.dlp.core.listener.dataGroup;

public interface DataGroupListener {
	public void createDataGroup(final DataGroupEvent dataGroupEvent);
	public void modifyDataGroup(final DataGroupEvent dataGroupEvent);
	public void deleteDataGroup(final DataGroupEvent dataGroupEvent);
}
