// Stand-in of the host server framework: add-on constants.
package com.me.devicemanagement.framework.addons;

public class AddOnConstants {

    // Name of the add-on status file in the client-data repository.
    public static final String meta_FILE = "addon-meta.json";

    private AddOnConstants() {
    }
}
