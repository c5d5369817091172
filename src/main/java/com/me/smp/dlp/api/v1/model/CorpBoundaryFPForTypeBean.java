/*
 * Describes one boundary type and its values, split into already-associated, self-approved and
 * pending-approval lists, bound from JSON wrapped under the key "boundary". The three lists and
 * boundaryValues start empty, so JSON that omits them leaves empty lists rather than null, unless
 * a setter is given null. fetchMap exposes only the name and the three status lists.
 */
package com.me.smp.dlp.api.v1.model;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.me.smp.dlp.api.v1.model.helpermodel.DestinationBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@JsonTypeName("boundary")
@JsonTypeInfo(include = JsonTypeInfo.As.WRAPPER_OBJECT, use = JsonTypeInfo.Id.NAME)
public class CorpBoundaryFPForTypeBean {

    private String boundaryTypeName;
    private Long boundaryType;
    /**
     * The getters return these field references themselves, so a caller that adds to a returned
     * list changes this bean.
     */
    private List<String> alreadyAssociated = new ArrayList<>();
    private List<DestinationBean> selfApproved = new ArrayList<>();
    private List<DestinationBean> pendingApproval = new ArrayList<>();
    private Long actionType;


     private List<String> boundaryValues = new ArrayList<>();
     /**
      * Typed Object, so whatever JSON value arrives is kept in the form Jackson produces for it,
      * with no conversion here.
      */
     private Object resourceId;

    public List<String> getAlreadyAssociated() {
        return alreadyAssociated;
    }

    public void setAlreadyAssociated(List<String> alreadyAssociated) {
        this.alreadyAssociated = alreadyAssociated;
    }

    public List<DestinationBean> getSelfApproved() {
        return selfApproved;
    }

    public void setSelfApproved(List<DestinationBean> selfApproved) {
        this.selfApproved = selfApproved;
    }

    public  List<DestinationBean> getPendingApproval() {
        return pendingApproval;
    }

    public void setPendingApproval(List<DestinationBean> pendingApproval) {
        this.pendingApproval = pendingApproval;
    }

    /**
     * Puts the list references into the map, not copies. boundaryType, actionType, boundaryValues
     * and resourceId are not included.
     */
    public HashMap<String, Object> fetchMap()
    {
        HashMap<String, Object> propertyMap = new HashMap<>();
        propertyMap.put("BoundaryTypeName", this.boundaryTypeName);
        propertyMap.put("AlreadyAssociated", this.alreadyAssociated);
        propertyMap.put("SelfApproved", this.selfApproved);
        propertyMap.put("PendingApproval", this.pendingApproval);
        return propertyMap;
    }

    public String getBoundaryTypeName() {
        return boundaryTypeName;
    }

    public void setBoundaryTypeName(String boundaryTypeName) {
        this.boundaryTypeName = boundaryTypeName;
    }

    public Long getActionType() {
        return actionType;
    }

    public void setActionType(Long actionType) {
        this.actionType = actionType;
    }

    public List<String> getBoundaryValues() {
        return boundaryValues;
    }

    public void setBoundaryValues(List<String> boundaryValues) {
        this.boundaryValues = boundaryValues;
    }

    public Long getBoundaryType() {
        return boundaryType;
    }

    public void setBoundaryType(Long boundaryType) {
        this.boundaryType = boundaryType;
    }

    public Object getResourceId() {
        return resourceId;
    }

    public void setResourceId(Object resourceId) {
        this.resourceId = resourceId;
    }
}
