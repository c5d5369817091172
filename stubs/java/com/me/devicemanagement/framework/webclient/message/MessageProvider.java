// Stand-in of the host server framework: console messages (texts of a message row, hidden state).
package com.me.devicemanagement.framework.webclient.message;

import com.adventnet.i18n.I18N;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.MultivaluedMap;

public class MessageProvider {

    private static final Logger LOGGER = Logger.getLogger(MessageProvider.class.getName());
    private static MessageProvider instance;
    // Hidden message names per customer; key -1 holds messages hidden for every customer.
    private final Map<Long, Set<String>> hiddenMessages = new ConcurrentHashMap<>();
    private static final Long ALL_CUSTOMERS = -1L;
    // Message name -> the owning module's handler.
    private final Map<String, MsgHandler> msgHandlers = new ConcurrentHashMap<>();

    private MessageProvider() {
    }

    public static synchronized MessageProvider getInstance() {
        if (instance == null) {
            instance = new MessageProvider();
        }
        return instance;
    }

    /**
     * Hides the message for the customer, or for every customer when customerID is null.
     */
    public void hideMessage(String msgName, Long customerID) {
        Long key = customerID != null ? customerID : ALL_CUSTOMERS;
        hiddenMessages.computeIfAbsent(key, k -> ConcurrentHashMap.newKeySet()).add(msgName);
        LOGGER.log(Level.INFO, "Message {0} hidden for customer {1}", new Object[]{msgName, customerID});
    }

    public boolean isMessageHidden(String msgName, Long customerID) {
        Set<String> all = hiddenMessages.get(ALL_CUSTOMERS);
        if (all != null && all.contains(msgName)) {
            return true;
        }
        Set<String> names = customerID != null ? hiddenMessages.get(customerID) : null;
        return names != null && names.contains(msgName);
    }

    /**
     * "name" = MSG_NAME, "title" = the text of the MSG_TITLE key, "content" = the MSG_CONTENT key
     * as stored (handlers resolve it with I18N after filling it in).
     */
    public Map getI18NMessageMap(Row messageRow) {
        Map<String, Object> map = new HashMap<>();
        map.put("name", messageRow.get("MSG_NAME"));
        Object title = messageRow.get("MSG_TITLE");
        map.put("title", title != null ? I18N.getMsg(title.toString()) : null);
        map.put("content", messageRow.get("MSG_CONTENT"));
        return map;
    }

    public void registerMsgHandler(String msgName, MsgHandler handler) {
        msgHandlers.put(msgName, handler);
    }

    /**
     * The console's message for the customer: null when hidden or when the owning module's handler hides it,
     * else the handler's map (or the plain texts when no handler owns the message).
     */
    public Map getMessage(Row messageRow, Long customerID, ArrayList<Long> userResourceIDsList, MultivaluedMap<String, String> requestParametersMap) throws Exception {
        String msgName = (String) messageRow.get("MSG_NAME");
        if (isMessageHidden(msgName, customerID)) {
            return null;
        }
        MsgHandler handler = msgHandlers.get(msgName);
        return handler == null ? getI18NMessageMap(messageRow) : handler.modifyMessageContent(messageRow, customerID, userResourceIDsList, requestParametersMap);
    }
}
