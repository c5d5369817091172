// Stand-in of the host server framework: one collection request (label, type, platform, target, details) handed to a config handler.
package com.me.dc.configuration.api.v1.model;

import java.util.List;

public class ConfigCollection {

    public Long collectionId;
    public Integer configId;
    public String label;
    public String configType;
    public Integer platform;
    /** JSON text, e.g. {"cgList":[12]}. */
    public String targetData;
    public Integer deployAction;
    public String mimeVersion;
    public Long customerId;
    public Boolean isUserDefTemplate = Boolean.FALSE;
    public List configDetails;
}
