/*
 * Plain holder of a custom group's resource id, category and name, with a getter and setter for
 * each field and a no-argument constructor.
 */
package com.me.smp.common.api.v1.model;

public class CustomGroupBean {

    private Long resourceID;
    private Integer cgCategory;
    private String name;

    public CustomGroupBean() {
    }

    public Long getResourceID() {
        return resourceID;
    }

    public void setResourceID(Long resourceID) {
        this.resourceID = resourceID;
    }

    public Integer getCgCategory() {
        return cgCategory;
    }

    public void setCgCategory(Integer cgCategory) {
        this.cgCategory = cgCategory;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
