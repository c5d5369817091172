// Stand-in of the host server framework: a module's hook into the console messages it owns.
package com.me.devicemanagement.framework.webclient.message;

import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.MultivaluedMap;

public interface MsgHandler {

    /** Adjusts a message's display properties for one request. */
    Properties modifyMsgProperty(Properties prop, Properties msgProperty, HttpServletRequest request) throws Exception;

    /**
     * Adjusts the title/content map of a message (see MessageProvider.getI18NMessageMap);
     * null hides the message.
     */
    Map modifyMessageContent(Row messageRow, Long customerID, ArrayList<Long> userResourceIDsList, MultivaluedMap<String, String> requestParametersMap) throws Exception;
}
