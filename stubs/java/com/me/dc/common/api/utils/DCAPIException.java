// Stand-in of the host server framework: REST error with an HTTP status, an error code and a message (key).
package com.me.dc.common.api.utils;

import javax.ws.rs.core.Response;

/**
 * The launcher's exception mapper answers with getHttpStatus() and a JSON body
 * {"error_code": getErrorCode(), "error_description": getErrorMsg()}. Without a given status the
 * error is an internal server error (500), except INVALID_DATA, INCORRECT_REQUEST_DATA and
 * CONFIG_INVALID_INPUT_DATA (400) and UAC_UNAUTHORIZED (401).
 */
public class DCAPIException extends Exception {

    private final Response.Status httpStatus;
    private final String errorCode;
    private final String errorMsg;
    private final String[] msgArgs;

    public DCAPIException(String errorCode, String errorMsg) {
        this(null, errorCode, errorMsg, new String[0]);
    }

    public DCAPIException(String errorCode, String errorMsg, String[] msgArgs) {
        this(null, errorCode, errorMsg, msgArgs);
    }

    public DCAPIException(Response.Status httpStatus, String errorCode, String errorMsg) {
        this(httpStatus, errorCode, errorMsg, new String[0]);
    }

    public DCAPIException(Response.Status httpStatus, String errorCode, String errorMsg, String[] msgArgs) {
        super(errorCode + " : " + errorMsg);
        this.httpStatus = httpStatus != null ? httpStatus : defaultStatus(errorCode);
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
        this.msgArgs = msgArgs != null ? msgArgs : new String[0];
    }

    private static Response.Status defaultStatus(String errorCode) {
        if ("INVALID_DATA".equals(errorCode) || "INCORRECT_REQUEST_DATA".equals(errorCode) || "CONFIG_INVALID_INPUT_DATA".equals(errorCode)) {
            return Response.Status.BAD_REQUEST;
        }
        if ("UAC_UNAUTHORIZED".equals(errorCode)) {
            return Response.Status.UNAUTHORIZED;
        }
        return Response.Status.INTERNAL_SERVER_ERROR;
    }

    public Response.Status getHttpStatus() {
        return httpStatus;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public String[] getMsgArgs() {
        return msgArgs;
    }
}
