/*
 * Integer codes for listener events on CG, corporate boundaries, data groups and policy
 * association. Each group uses 0, 1 and 2 for add, modify and delete (CG uses only 1 and 2), so a
 * code's meaning depends on its group.
 */
package com.me.smp.dlp.core.constants;

public class DlpListenerConstants {

	public static final int CG_MODIFIED_LISTNER = 1;
	public static final int CG_DELETED_LISTNER = 2;
	
	public static final int CORP_BOUNDARY_ADDED = 0;
	public static final int CORP_BOUNDARY_MODIFIED = 1;
	public static final int CORP_BOUNDARY_DELETED = 2;
	
	public static final int DATA_GROUP_ADDED = 0;
	public static final int DATA_GROUP_MODIFIED = 1;
	public static final int DATA_GROUP_DELETED = 2;
	
	public static final int DLP_POLICY_ASSOCIATE = 0;
	public static final int DLP_POLICY_MODIFY = 1;
	public static final int DLP_POLICY_DEASSOCIATE = 2;
}
