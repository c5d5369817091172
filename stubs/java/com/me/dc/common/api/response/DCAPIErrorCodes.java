// Stand-in of the host server framework: error codes carried by DCAPIException in REST error answers.
package com.me.dc.common.api.response;

public class DCAPIErrorCodes {

    public static final String INTERNAL_ERROR = "INTERNAL_ERROR";
    public static final String INTERNAL_SERVER_ERROR = "INTERNAL_SERVER_ERROR";
    public static final String INVALID_DATA = "INVALID_DATA";
    public static final String INCORRECT_REQUEST_DATA = "INCORRECT_REQUEST_DATA";
    public static final String CONFIG_INVALID_INPUT_DATA = "CONFIG_INVALID_INPUT_DATA";
    public static final String UAC_UNAUTHORIZED = "UAC_UNAUTHORIZED";

    private DCAPIErrorCodes() {
    }
}
