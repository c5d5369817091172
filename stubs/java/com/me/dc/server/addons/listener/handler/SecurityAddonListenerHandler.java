// Stand-in of the host server framework: the add-on registry (add-on name -> its AddOnsApplicationHandler).
package com.me.dc.server.addons.listener.handler;

import com.adventnet.ds.query.SelectQuery;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.devicemanagement.framework.addons.AddOnsApplicationHandler;
import com.me.smp.common.util.AddonSpecificQueryProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The launcher registers each add-on: registerAddonHandler("EndpointDLP", DlpAddonHandler.getInstance()).
 * Entries are maps with ADD_ON_NAME (String) and ADDON_HANDLER_INSTANCE (the handler).
 */
public class SecurityAddonListenerHandler {

    private static final Logger LOGGER = Logger.getLogger(SecurityAddonListenerHandler.class.getName());
    private static final List<HashMap<String, Object>> HANDLERS = new CopyOnWriteArrayList<>();
    private static final Map<String, AddonSpecificQueryProvider> QUERY_PROVIDERS = new ConcurrentHashMap<>();

    private SecurityAddonListenerHandler() {
    }

    public static void registerAddonHandler(String addOnName, AddOnsApplicationHandler handler) {
        HashMap<String, Object> entry = new HashMap<>();
        entry.put("ADD_ON_NAME", addOnName);
        entry.put("ADDON_HANDLER_INSTANCE", handler);
        HANDLERS.add(entry);
        LOGGER.log(Level.INFO, "Add-on {0} registered with {1}", new Object[]{addOnName, handler.getClass().getName()});
    }

    public static List<HashMap<String, Object>> getHandlerClassMapList() {
        return new ArrayList<>(HANDLERS);
    }

    /** Handlers registered for the add-on name. */
    public static List<AddOnsApplicationHandler> getHandlers(String addOnName) {
        List<AddOnsApplicationHandler> handlers = new ArrayList<>();
        for (HashMap<String, Object> entry : HANDLERS) {
            if (addOnName.equals(entry.get("ADD_ON_NAME"))) {
                handlers.add((AddOnsApplicationHandler) entry.get("ADDON_HANDLER_INSTANCE"));
            }
        }
        return handlers;
    }

    public static void registerAddonQueryProvider(String addOnName, AddonSpecificQueryProvider provider) {
        QUERY_PROVIDERS.put(addOnName, provider);
    }

    /** The host's resource query limited to the computers the add-on manages on the platform (unchanged without a provider). */
    public static SelectQuery getAddonResourceQuery(String addOnName, SelectQuery selectQuery, Integer platformId) throws DCAPIException {
        AddonSpecificQueryProvider provider = QUERY_PROVIDERS.get(addOnName);
        return provider == null ? selectQuery : provider.getResourceQuery(selectQuery, platformId);
    }
}
