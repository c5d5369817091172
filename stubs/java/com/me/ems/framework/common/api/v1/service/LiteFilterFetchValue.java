// Stand-in of the host server framework: a module's source of filter drop-down options.
package com.me.ems.framework.common.api.v1.service;

import com.me.ems.framework.common.api.v1.model.LiteFilter;
import com.me.ems.framework.uac.api.v1.model.User;

import javax.ws.rs.core.MultivaluedMap;

public interface LiteFilterFetchValue {

    /**
     * The filter called filterName for the user; paramMap holds the request's query parameters.
     * Null when the filter is unknown or cannot be built.
     */
    LiteFilter fetchValuesForFilter(String filterName, User dcuser, MultivaluedMap<String, String> paramMap);
}
