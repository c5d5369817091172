// Stand-in of the host server framework: whether groups can be targeted (dynamic groups with criteria the login can't see can't).
package com.me.dc.customgroup.core;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SoMDynamicCustomGroupUtil {

    private SoMDynamicCustomGroupUtil() {
    }

    /** Group id -> target computable. The stand-in keeps no group criteria, so every group is computable. */
    public static Map<Long, Boolean> checkDynamicCGContainsNonVisibleCriteria(List<Long> customGroupIds) {
        Map<Long, Boolean> computable = new HashMap<>();
        if (customGroupIds != null) {
            for (Long cgId : customGroupIds) {
                computable.put(cgId, Boolean.TRUE);
            }
        }
        return computable;
    }
}
