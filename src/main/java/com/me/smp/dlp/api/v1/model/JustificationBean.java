/*
 * Carries one justification entry: an ID, its text, an isActive value held as a Long, and an
 * updateType. Jackson wraps it as {"justificationSetting": {...}}, and the empty constructor
 * supports building it from JSON. The two- and three-argument constructors leave the fields they
 * do not take as null. fetchMap copies the ID, the trimmed text and isActive into a HashMap and
 * leaves updateType out.
 */
package com.me.smp.dlp.api.v1.model;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.HashMap;

@JsonTypeName("justificationSetting")
@JsonTypeInfo(include = JsonTypeInfo.As.WRAPPER_OBJECT, use = JsonTypeInfo.Id.NAME)
public class JustificationBean {
    private Long justificationID;
    private String justificationVal;
    private Long isActive;
    private Integer updateType;

    public JustificationBean(){

    }
    public JustificationBean(Long justificationID, String justificationVal) {
        this.justificationID = justificationID;
        this.justificationVal = justificationVal;
    }

    public JustificationBean(Long justificationID, String justificationVal, Long isActive) {
        this.justificationID = justificationID;
        this.justificationVal = justificationVal;
        this.isActive = isActive;
    }

    public HashMap<String, Object> fetchMap() {
        HashMap<String, Object> justificationMap = new HashMap<>();
        justificationMap.put("justificationID", justificationID);
        // Trimming turns "  Travel  " into "Travel". justificationVal must not be null here,
        // because calling trim on null throws NullPointerException.
        justificationMap.put("justificationVal", justificationVal.trim());
        justificationMap.put("isActive", isActive);
        return justificationMap;
    }

    public Long getJustificationID() {
        return justificationID;
    }

    public void setJustificationID(Long justificationID) {
        this.justificationID = justificationID;
    }

    public String getJustificationVal() {
        return justificationVal;
    }

    public void setJustificationVal(String justificationVal) {
        this.justificationVal = justificationVal;
    }

    public Long getIsActive() {
        return isActive;
    }

    public void setIsActive(Long isActive) {
        this.isActive = isActive;
    }

    public Integer getUpdateType() {
        return updateType;
    }

    public void setUpdateType(Integer updateType) {
        this.updateType = updateType;
    }
}
