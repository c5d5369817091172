// Stand-in of the host server framework: a module's listener for custom group changes.
package com.me.devicemanagement.framework.server.customgroup;

public interface CustomGroupListener {

    void customGroupAdded(CustomGroupEvent cgEvent);

    void customGroupDeleted(CustomGroupEvent cgEvent);

    void customGroupModified(CustomGroupEvent cgEvent);
}
