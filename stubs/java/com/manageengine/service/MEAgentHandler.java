// Stand-in of the host server framework: the add-on application agents (host tables MEApplicationAgent, MEApplicationAgentTarget).
package com.manageengine.service;

import com.adventnet.sym.server.util.HostTableUtil;

import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MEAgentHandler {

    private static final Logger LOGGER = Logger.getLogger(MEAgentHandler.class.getName());
    private static MEAgentHandler meAgentHandler = null;

    private MEAgentHandler() {
    }

    public static MEAgentHandler getInstance() {
        if (meAgentHandler == null) {
            meAgentHandler = new MEAgentHandler();
        }
        return meAgentHandler;
    }

    /**
     * {APPLICATION_AGENT_ID (Long), APPLICATION_AGENT_NAME, STATUS (Integer, 0 when not stored),
     * TARGET: [{TENANT_REF_ID (Long)}]}, or null for an unknown agent.
     */
    public JSONObject getMeApplicationAgentByName(String agentName) {
        try {
            List<Map<String, Object>> rows = HostTableUtil.query("SELECT * FROM \"MEAPPLICATIONAGENT\" WHERE \"APPLICATION_AGENT_NAME\" = ?", agentName);
            if (rows.isEmpty()) {
                return null;
            }
            Map<String, Object> row = rows.get(0);
            Long agentId = HostTableUtil.toLong(row.get("APPLICATION_AGENT_ID"));
            JSONObject agent = new JSONObject();
            agent.put("APPLICATION_AGENT_ID", agentId);
            agent.put("APPLICATION_AGENT_NAME", row.get("APPLICATION_AGENT_NAME"));
            agent.put("STATUS", row.get("STATUS") == null ? Integer.valueOf(0) : Integer.valueOf(((Number) row.get("STATUS")).intValue()));
            JSONArray targets = new JSONArray();
            try {
                for (Map<String, Object> target : HostTableUtil.query("SELECT \"TENANT_REF_ID\" FROM \"MEAPPLICATIONAGENTTARGET\" WHERE \"APPLICATION_AGENT_ID\" = ?", agentId)) {
                    JSONObject tenant = new JSONObject();
                    tenant.put("TENANT_REF_ID", HostTableUtil.toLong(target.get("TENANT_REF_ID")));
                    targets.put(tenant);
                }
            } catch (Exception e) {
                LOGGER.log(Level.FINE, "No agent targets", e);
            }
            agent.put("TARGET", targets);
            return agent;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Agent " + agentName + " could not be read", e);
            return null;
        }
    }
}
