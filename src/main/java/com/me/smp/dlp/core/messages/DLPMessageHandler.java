/*
 * Adjusts framework messages before they are shown: message properties pass through untouched, and
 * the message content map is loaded and checked. For the add-on installation failure message it
 * reads the EndpointDLP agent's provisioning status and the login user's role. When both match it
 * fills the placeholders, and otherwise it returns null. Every other message is returned as
 * loaded.
 */
package com.me.smp.dlp.core.messages;

import com.adventnet.i18n.I18N;
import com.adventnet.persistence.Row;
import com.manageengine.service.MEAgentHandler;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.webclient.message.MessageProvider;
import com.me.devicemanagement.framework.webclient.message.MsgHandler;
import com.me.smp.common.util.UESParamUtil;

import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.MultivaluedMap;

import org.json.JSONObject;

public class DLPMessageHandler implements MsgHandler {

    /**
     * No property changes are made, and the incoming prop is returned as is.
     */
    @Override
    public Properties modifyMsgProperty(Properties prop, Properties msgProperty, HttpServletRequest request) throws Exception {
        return prop;
    }

    @Override
    public Map modifyMessageContent(Row messageRow, Long customerID, ArrayList<Long> userResourceIDsList, MultivaluedMap<String, String> requestParametersMap)
            throws Exception {
        Map map = MessageProvider.getInstance().getI18NMessageMap(messageRow);
        String messageName = (String) messageRow.get("MSG_NAME");
        String messageTitle = (String) map.get("title");
        String messageContent = (String) map.get("content");
        // The agent lookup runs for every message, not just the one handled below, and its ID
        // forms the parameter key: an ID of 7 would give meagent_prov_status_7.
        JSONObject DLPApplicationAgentObj = MEAgentHandler.getInstance().getMeApplicationAgentByName("EndpointDLP");
        String DLPApplicationAgentID = DLPApplicationAgentObj.get("APPLICATION_AGENT_ID").toString();

        if (messageName.equalsIgnoreCase("DLP_ADDON_COMPONENT_INSTALLATION_FAILED")) {
            String meProvStatus = UESParamUtil.getUESParameterFromDB("meagent_prov_status_" + DLPApplicationAgentID);
            Long userID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
            Boolean isDlpAdmin = DMUserHandler.isUserInRole(userID, "DLP_Read");

            // The message is shown only for provisioning status 412 and users with the DLP_Read role
            if (meProvStatus!=null && meProvStatus.equalsIgnoreCase(String.valueOf(412)) && isDlpAdmin) {
                messageTitle = messageTitle.replace("{0}", "EndpointDLP");
                String[] addRempmsg =new String[0];
                // Resolves the content through I18N with no arguments, then fills {0} in the
                // resulting text.
                messageContent = I18N.getMsg(messageContent,addRempmsg);
                messageContent = messageContent.replace("{0}", "EndpointDLP");
                map.put("title", messageTitle);
                map.put("content", messageContent);
                return map;
            }
            else{
                // Yields null instead of a map when the status or the user's role does not match.
                return null;
            }
        }
        return map;
    }
}
