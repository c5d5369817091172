// Stand-in of the host server framework: the report views that can be scheduled, by report category.
package com.me.devicemanagement.framework.webclient.schedulereport;

import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

public class ScheduleReportUtil {

    // view id -> report category id
    private static final Map<Long, Integer> VIEW_CATEGORIES = new ConcurrentHashMap<>();

    private ScheduleReportUtil() {
    }

    /**
     * Registers a report view under a category; the launcher calls it for each view definition
     * that names a view id and a category.
     */
    public static void registerView(Long viewID, Integer categoryID) {
        VIEW_CATEGORIES.put(viewID, categoryID);
    }

    public static Set<Long> getViewIdsUnderCategory(int categoryID) {
        Set<Long> viewIDs = new TreeSet<>();
        for (Map.Entry<Long, Integer> entry : VIEW_CATEGORIES.entrySet()) {
            if (entry.getValue() == categoryID) {
                viewIDs.add(entry.getKey());
            }
        }
        return viewIDs;
    }
}
