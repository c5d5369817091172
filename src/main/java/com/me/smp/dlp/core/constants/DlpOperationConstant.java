/*
 * Adds four DLP operation codes as int constants to those inherited from OperationConstant.
 */
package com.me.smp.dlp.core.constants;

import com.me.devicemanagement.framework.server.general.OperationConstant;

public class DlpOperationConstant extends OperationConstant
{
	/**
	 * The private constructor blocks instantiation, so the class only carries constants.
	 */
	private DlpOperationConstant(){}

    public static final int DLP_POLICY_STATUS_UPDATOR = 10011;
    public static final int DLP_EVENT_REPORT_CLEANUP = 10013;
    public static final int CLEAN_UNTRACKED_DLP_FILES = 10014;
    public static final int DLP_EVENT_COLLECTION_INTERVAL_UPDATE = 10015;
}
