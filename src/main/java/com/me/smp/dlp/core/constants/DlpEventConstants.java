/*
 * Numeric event codes for policy, data-group and related operations. The outcomes of one operation
 * sit on consecutive values, success before failure, from 40000 up to 40020. Deployment results
 * use a separate block at 40100. Every value is distinct, so a code identifies exactly one
 * outcome.
 */
package com.me.smp.dlp.core.constants;

public class DlpEventConstants {
	public static final int POLICY_CREATION_SUCCESS = 40000;
	public static final int POLICY_CREATION_FAILED = 40001;
	
	public static final int POLICY_UPDATION_SUCCESS = 40002;
	public static final int POLICY_UPDATION_FAILED = 40003;
	
	public static final int POLICY_DELETE_SUCCESS = 40004;
	public static final int POLICY_DELETE_FAILED = 40005;
	
	public static final int DG_CREATION_SUCCESS = 40006;
	public static final int DG_CREATION_FAILED = 40007;
	
	public static final int DG_UPDATION_SUCCESS = 40008;
	public static final int DG_UPDATION_FAILED = 40009;
	
	public static final int DG_DELETE_SUCCESS = 40010;
	public static final int DG_DELETE_FAILED = 40011;
	
	/**
	 * These two groups each have three outcomes (initiated, failed and ignored) on three
	 * consecutive codes, rather than a success and failure pair.
	 */
	public static final int PT_CB_INITIATED = 40012;
	public static final int PT_CB_FAILED = 40013;
	public static final int PT_CB_IGNORED = 40014;
	
	public static final int PT_RULE_INITIATED = 40015;
	public static final int PT_RULE_FAILED = 40016;
	public static final int PT_RULE_IGNORED = 40017;
	
	public static final int BJ_UPDATION_SUCCESS = 40018;
	public static final int BJ_UPDATION_FAILED = 40019;
	
	public static final int CG_DELETE_INITIATED = 40020;
	
	public static final int POLICY_DEPLOY_SUCCESS = 40100;
	public static final int POLICY_DEPLOY_FAIL = 40101;
	
}
