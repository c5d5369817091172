// Stand-in of the host server framework: the host's mapping of DCAPIException to an HTTP answer.
package com.me.devicemanagement.framework.server.launcher;

import com.adventnet.i18n.I18N;
import com.me.dc.common.api.utils.DCAPIException;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;

import org.json.JSONObject;

public class DCAPIExceptionMapper implements ExceptionMapper<DCAPIException> {

    @Override
    public Response toResponse(DCAPIException exception) {
        JSONObject body = new JSONObject();
        body.put("error_code", exception.getErrorCode());
        // the message is a key of the message texts (an unknown key, a plain text, stays as it is)
        body.put("error_description", I18N.getMsg(exception.getErrorMsg(), (Object[]) exception.getMsgArgs()));
        return Response.status(exception.getHttpStatus()).type(MediaType.APPLICATION_JSON).entity(body.toString()).build();
    }
}
