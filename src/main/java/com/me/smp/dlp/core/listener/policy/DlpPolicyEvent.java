/*
 * Describes a policy association change that DlpPolicyHandler sends to each DlpPolicyListener,
 * carrying a policy ID, a custom group ID and properties. The same mutable object goes to every
 * listener in one dispatch, so a setter call is seen by later ones.
 */
package com.me.smp.dlp.core.listener.policy;

import java.util.Properties;

public class DlpPolicyEvent {
	private Long policyID;
	private Long customGroupID;
	private Properties dlpPolicyProps;
	
	public DlpPolicyEvent(Long policyID, Long customGroupID,Properties dlpPolicyProps) {
		this.policyID = policyID;
		this.customGroupID = customGroupID;
		this.dlpPolicyProps = dlpPolicyProps;
	}
	
	public Long getPolicyID() {
		return policyID;
	}

	public void setPolicyID(Long policyID) {
		this.policyID = policyID;
	}

	public Long getCustomGroupID() {
		return customGroupID;
	}

	public void setCustomGroupID(Long customGroupID) {
		this.customGroupID = customGroupID;
	}

	public Properties getDlpPolicyProps() {
		return dlpPolicyProps;
	}

	public void setDlpPolicyProps(Properties dlpPolicyProps) {
		this.dlpPolicyProps = dlpPolicyProps;
	}
	
}
