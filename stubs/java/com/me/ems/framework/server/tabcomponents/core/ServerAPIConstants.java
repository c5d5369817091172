// Stand-in of the host server framework: names of the attributes of a console tab.
package com.me.ems.framework.server.tabcomponents.core;

public class ServerAPIConstants {

    private ServerAPIConstants() {
    }

    public enum TabAttribute {
        tabID,
        displayName,
        canBeReordered,
        tabOrder,
        toolTip,
        url,
        roles,
        iconURL
    }
}
