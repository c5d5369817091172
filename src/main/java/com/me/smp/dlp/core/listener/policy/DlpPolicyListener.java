package com.me.smp.dlp.core.listener.policy;

/**
 * Each method matches one invokation type passed to DlpPolicyHandler.
 */
public interface DlpPolicyListener {
	/**
	 * Invoked when a policy is associated
	 * @param dlpPolicyEvent
	 */
	public void associateDlpPolicy(DlpPolicyEvent dlpPolicyEvent);
	
	/**
	 * Invoked when a policy is modified
	 * @param dlpPolicyEvent
	 */
	public void modifyDlpPolicy(DlpPolicyEvent dlpPolicyEvent);
	
	/**
	 * Invoked when a policy is de-associated
	 * @param dlpPolicyEvent
	 */
	public void deAssociateDlpPolicy(DlpPolicyEvent dlpPolicyEvent);
}
