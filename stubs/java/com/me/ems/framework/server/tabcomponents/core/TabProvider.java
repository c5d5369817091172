// Stand-in of the host server framework: a product's source of console tabs.
package com.me.ems.framework.server.tabcomponents.core;

import java.util.List;
import java.util.Map;

public interface TabProvider {

    /** The tabs of the product in display order, each a map of its attributes. */
    List<Map<ServerAPIConstants.TabAttribute, Object>> getProductSpecificTabComponents() throws Exception;
}
