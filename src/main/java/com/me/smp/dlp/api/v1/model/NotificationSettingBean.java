/*
 * Holds notification settings: a numeric param that defaults to 1 and a mailIds string. Jackson
 * writes them wrapped as {"notificationSetting": {...}}, and the public fields and the getters
 * expose the same two properties.
 */
package com.me.smp.dlp.api.v1.model;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonTypeName("notificationSetting")
@JsonTypeInfo(include = JsonTypeInfo.As.WRAPPER_OBJECT, use = JsonTypeInfo.Id.NAME)
public class NotificationSettingBean {
    public Integer param = 1;
    public String mailIds;


    public Integer getParam() {
        return param;
    }

    public void setParam(Integer param) {
        this.param = param;
    }

    public String getMailIds() {
        return mailIds;
    }

    public void setMailIds(String mailIds) {
        this.mailIds = mailIds;
    }
}
