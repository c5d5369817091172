/*
 * Plain holder for one device entry: an instance id, instance path, parent instance string and
 * device type id, all settable individually or through the four-argument constructor.
 */
package com.me.smp.dlp.api.v1.model;

public class DeviceBean {
    /**
     * All four fields are object types, so with the no-arg constructor each reads as null until
     * its setter is called.
     */
    private Long deviceInstanceID;
    private String deviceInstancePath;
    private String parentDeviceInstance;
    private Long deviceTypeID;

    public DeviceBean() {
    }

    /**
     * Assigns the arguments to the fields in the order given. Nulls are accepted as-is, since no
     * argument is checked.
     */
    public DeviceBean(Long deviceInstanceID, String deviceInstancePath, String parentDeviceInstance, Long deviceTypeID) {
        this.deviceInstanceID = deviceInstanceID;
        this.deviceInstancePath = deviceInstancePath;
        this.parentDeviceInstance = parentDeviceInstance;
        this.deviceTypeID = deviceTypeID;
    }

    public Long getDeviceInstanceID() {
        return deviceInstanceID;
    }

    public void setDeviceInstanceID(Long deviceInstanceID) {
        this.deviceInstanceID = deviceInstanceID;
    }

    public String getDeviceInstancePath() {
        return deviceInstancePath;
    }

    public void setDeviceInstancePath(String deviceInstancePath) {
        this.deviceInstancePath = deviceInstancePath;
    }

    public String getParentDeviceInstance() {
        return parentDeviceInstance;
    }

    public void setParentDeviceInstance(String parentDeviceInstance) {
        this.parentDeviceInstance = parentDeviceInstance;
    }

    public Long getDeviceTypeID() {
        return deviceTypeID;
    }

    public void setDeviceTypeID(Long deviceTypeID) {
        this.deviceTypeID = deviceTypeID;
    }
}
