// Stand-in of the host server framework: an API view request with its parameters.
package com.me.devicemanagement.framework.webclient.api.util;

import com.me.devicemanagement.framework.webclient.api.mapper.RequestMapper;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class APIRequest {

    private final RequestMapper.Entity.Request request;
    private final HashMap<String, Object> parameterList = new HashMap<>();

    /**
     * Parameter names are kept in lower case, as the view controllers look them up.
     */
    public APIRequest(RequestMapper.Entity.Request request, Map<String, ?> parameters) {
        this.request = request;
        if (parameters != null) {
            for (Map.Entry<String, ?> entry : parameters.entrySet()) {
                if (entry.getKey() != null) {
                    parameterList.put(entry.getKey().toLowerCase(Locale.ROOT), entry.getValue());
                }
            }
        }
    }

    public RequestMapper.Entity.Request getRequest() {
        return request;
    }

    public HashMap<String, Object> getParameterList() {
        return parameterList;
    }
}
