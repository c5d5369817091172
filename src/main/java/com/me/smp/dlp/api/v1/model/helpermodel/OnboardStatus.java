/*
 * Wraps a single string-keyed map of onboarding status values, and the setter keeps the caller's
 * map instance rather than a copy.
 */
package com.me.smp.dlp.api.v1.model.helpermodel;

import java.util.HashMap;

public class OnboardStatus
{
    private HashMap<String,Object> onboardStatus;

    public HashMap<String, Object> getOnboardStatus()
    {
        return onboardStatus;
    }

    public void setOnboardStatus(HashMap<String, Object> onboardStatus)
    {
        this.onboardStatus = onboardStatus;
    }
}
