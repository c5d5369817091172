/*
 * Reads and records each user's data loss prevention onboarding progress as per-user string
 * parameters. Each step is written as the text true and read back with Boolean.valueOf. Agent
 * installation is not a stored flag; it comes from whether any SecurityManagedResource record
 * exists.
 */
package com.me.smp.dlp.api.v1.service;

import com.adventnet.persistence.DataAccessException;
import com.me.smp.dlp.core.util.DlpCommonUtil;
import com.me.smp.dlp.core.util.DlpParamUtil;

import java.util.HashMap;

public class DlpOnboardService   {

    private static  DlpOnboardService onboardService =null;
    /**
     * Lazily creates one shared instance on the first call and returns that same instance
     * afterwards.
     */
    public static DlpOnboardService getInstance(){
        if(onboardService==null){
            onboardService=new DlpOnboardService();
        }
        return onboardService;
    }
    public HashMap<String,Object> getDlpOnboardStatus(Long userID) throws DataAccessException {
        HashMap<String,Object> status=new HashMap<>();
        // Boolean.valueOf yields false for null or for any text other than true (ignoring case),
        // so a user with no stored parameter reads as not done.
        status.put("dataRuleCreated", Boolean.valueOf(DlpParamUtil.getDlpUserParamFromDB("DLPUSERDGCREATED",userID)));
        status.put("policyDeployed", Boolean.valueOf(DlpParamUtil.getDlpUserParamFromDB("DLPUSERPOLICYDEPLOYED",userID)));
        status.put("policyTuning", Boolean.valueOf(DlpParamUtil.getDlpUserParamFromDB("DLPUSERPOLICYTUNED",userID)));
        // Fetches SecurityManagedResource records with no criteria, so any record at all marks the
        // agent as installed for every user.
        status.put("agentInstalled",!DlpCommonUtil.getInstance().getRecord("SecurityManagedResource",null,null).isEmpty());
        return status;
    }

    public boolean isFirstDataGroup(Long userId) throws DataAccessException {
        // Returns true until updateDGOnboardStatus has stored true for this user.
        return !Boolean.valueOf(DlpParamUtil.getDlpUserParamFromDB("DLPUSERDGCREATED",userId));
    }

    public void updateDGOnboardStatus(Long userId) throws DataAccessException {
        DlpParamUtil.updateDlpUserParam("DLPUSERDGCREATED","true",userId);
    }

    public void updatePolicyOnboardStatus(Long userID) throws DataAccessException {
        DlpParamUtil.updateDlpUserParam("DLPUSERPOLICYDEPLOYED","true",userID);
    }

    public void updatePolicyTuningOnboardStatus(Long userID) throws DataAccessException {
        DlpParamUtil.updateDlpUserParam("DLPUSERPOLICYTUNED","true",userID);
    }
}
