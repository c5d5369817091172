/*
 * Carries a boundary type's id, name and false-positive count; fetchMap copies them into a new map
 * under the keys BoundaryTypeID, BoundaryTypeName and FalsePositiveCount.
 */
package com.me.smp.dlp.api.v1.model;

import java.util.HashMap;

public class CorpBoundaryFPBean {
    private Long boundaryTypeID;
    private String boundaryTypeName;
    private Integer falsePositiveCount;

    /**
     * Null fields are stored as null values rather than left out, so the map always holds all
     * three keys.
     */
    public HashMap<String, Object> fetchMap() {
        HashMap<String, Object> propertyMap = new HashMap<>();
        propertyMap.put("BoundaryTypeID", this.boundaryTypeID);
        propertyMap.put("BoundaryTypeName", this.boundaryTypeName);
        propertyMap.put("FalsePositiveCount", this.falsePositiveCount);
        return propertyMap;
    }


    public Long getBoundaryTypeID() {
        return boundaryTypeID;
    }

    public void setBoundaryTypeID(Long boundaryTypeID) {
        this.boundaryTypeID = boundaryTypeID;
    }

    public String getBoundaryTypeName() {
        return boundaryTypeName;
    }

    public void setBoundaryTypeName(String boundaryTypeName) {
        this.boundaryTypeName = boundaryTypeName;
    }

    public Integer getFalsePositiveCount() {
        return falsePositiveCount;
    }

    public void setFalsePositiveCount(Integer falsePositiveCount) {
        this.falsePositiveCount = falsePositiveCount;
    }

}
