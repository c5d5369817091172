// Stand-in of the host server framework: a module's hooks the licence service calls at start and on licence changes.
package com.me.devicemanagement.framework.server.license;

import org.json.JSONObject;

public interface ServiceHandler {

    void StartUp();

    void migrate(JSONObject metaData, License oldLicense, License newLicense);

    void reset(JSONObject metaData, License oldLicense, License newLicense);
}
