/*
 * Carries two counts and a userEducated flag, which Jackson writes wrapped as {"fpmodule": {...}}.
 * There is no no-argument constructor, so each instance comes from the three-argument constructor,
 * and the setters can change the fields afterwards.
 */
package com.me.smp.dlp.api.v1.model;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonTypeName("fpmodule")
@JsonTypeInfo(include = JsonTypeInfo.As.WRAPPER_OBJECT, use = JsonTypeInfo.Id.NAME)
public class FalsePositiveModuleBean {
    private Integer fpCBCount;
    private Integer fpDCCount;
    private Boolean userEducated;

    /**
     * The arguments are stored as given, so null counts or a null flag stay null.
     */
    public FalsePositiveModuleBean(Integer fpCBCount, Integer fpDCCount, Boolean userEducated) {
        this.fpCBCount = fpCBCount;
        this.fpDCCount = fpDCCount;
        this.userEducated = userEducated;
    }

    public Integer getFpCBCount() {
        return fpCBCount;
    }

    public void setFpCBCount(Integer fpCBCount) {
        this.fpCBCount = fpCBCount;
    }

    public Integer getFpDCCount() {
        return fpDCCount;
    }

    public void setFpDCCount(Integer fpDCCount) {
        this.fpDCCount = fpDCCount;
    }

    public Boolean getUserEducated() {
        return userEducated;
    }

    public void setUserEducated(Boolean userEducated) {
        this.userEducated = userEducated;
    }
}
