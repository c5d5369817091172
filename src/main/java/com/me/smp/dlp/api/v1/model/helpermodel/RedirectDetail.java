/*
 * Wraps one string-keyed map of redirect detail values, and the getter returns the stored map
 * itself, so changes a caller makes show up here.
 */
package com.me.smp.dlp.api.v1.model.helpermodel;

import java.util.HashMap;

public class RedirectDetail
{
    private HashMap<String,Object> redirectDetail;

    public HashMap<String, Object> getRedirectDetail()
    {
        return redirectDetail;
    }

    public void setRedirectDetail(HashMap<String, Object> redirectDetail)
    {
        this.redirectDetail = redirectDetail;
    }
}
