package com.me.smp.common.util;

import com.adventnet.ds.query.SelectQuery;
import com.me.dc.common.api.utils.DCAPIException;

/**
 * An add-on restricts resource queries to the computers it manages on a platform.
 */
public interface AddonSpecificQueryProvider {

    /**
     * The restriction is per platform id; failures are reported as DCAPIException.
     */
    SelectQuery getResourceQuery(SelectQuery selectQuery, Integer platformId) throws DCAPIException;
}
